/*
 * Maps tool output IDs to the result IDs they produced, optionally narrowed to the requested
 * output datasets, and exposes that map to the REST API.
 */
package com.esri.insights;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class ExecuteResponse {

  private final Map<String, String> outIdToResultIdMap;

  public ExecuteResponse(Map<String, String> outIdToResultIdMap, Collection<String> outDatasetIds) {
    // A null or empty request keeps every mapping. Otherwise, e.g., map {x: 1, y: 2} with request
    // [y, z] keeps only {y: 2}.
    if (CollectionUtils.isEmpty(outDatasetIds)) {
      this.outIdToResultIdMap = new HashMap<>(outIdToResultIdMap);
    }
    else {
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
   * Each map entry is serialised as a top-level JSON property.
   */
  @JsonView(RestApi.Visible.class)
  @JsonAnyGetter
  public Map<String, String> get() {
    return outIdToResultIdMap;
  }

  public String getResult(String outId) {
    // A missing key, or a key mapped to null, makes the throwing function raise
    // ResultIdNotFoundException and leaves the map unchanged.
    return outIdToResultIdMap.computeIfAbsent(outId, key -> { throw new ResultIdNotFoundException(key); });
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
