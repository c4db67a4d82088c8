/*
 * Holds the mapping from tool output ids to result ids, optionally limited to the requested output
 * ids, for JSON serialization and lookup.
 */
package com.esri.insights;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class ExecuteResponse {
  private final Map<String, String> outIdToResultIdMap;

  /**
   * @param outDatasetIds nullable. If not provided or empty, all IDs from outIdToResultIdMap are returned
   */
  public ExecuteResponse(Map<String, String> outIdToResultIdMap, Collection<String> outDatasetIds) {
    // With no filter the whole map is copied; otherwise only requested ids present in the map are
    // kept, so {a:1, b:2} filtered by [b, c] gives {b:2}.
    if (CollectionUtils.isEmpty(outDatasetIds)) {
      this.outIdToResultIdMap = new HashMap<>(outIdToResultIdMap);
    } else {
      Map<String, String> outDatasetsMap = new HashMap<>();
      for (String originalOutDatasetId : outDatasetIds) {
        if (outIdToResultIdMap.containsKey(originalOutDatasetId)) {
          outDatasetsMap.put(originalOutDatasetId, outIdToResultIdMap.get(originalOutDatasetId));
        }
      }
      this.outIdToResultIdMap = outDatasetsMap;
    }

  }

  /**
   * JsonAnyGetter writes each map entry as a top-level property of the response object, in the
   * RestApi.Visible view.
   */
  @JsonView(RestApi.Visible.class)
  @JsonAnyGetter
  public Map<String, String> get() {
    return outIdToResultIdMap;
  }

  public String getResult(String outId) {
    // computeIfAbsent acts as a checked lookup: the mapping function throws for a missing key, so
    // nothing is inserted and ResultIdNotFoundException reaches the caller.
    return outIdToResultIdMap.computeIfAbsent(outId, (key) -> {
      throw new ResultIdNotFoundException(key);
    });
  }

  public static class ResultIdNotFoundException extends RuntimeException {

    private final String outId;

    public ResultIdNotFoundException(String outId) {
      this.outId = outId;
    }

    @Override
    public String getMessage() {
      return String.format("Result ID for out ID %s not found in response", outId);
    }
  }

}
