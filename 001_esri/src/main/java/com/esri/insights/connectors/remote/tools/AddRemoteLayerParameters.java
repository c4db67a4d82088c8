/*
 * Holds the JSON-deserialized parameters of the "add-remote-layer" tool, registered through
 * @ToolType and bound to the "remote-connector" connector. The nested Params class takes its
 * values from the "params" object of the request. It normalizes geometry and inSR, which may
 * arrive as JSON strings or as nested JSON values, into plain strings. AddRemoteLayer parses those
 * strings later. The tool declares no input datasets, only the output dataset name passed to the
 * superclass.
 */
package com.esri.insights.connectors.remote.tools;

import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.esri.insights.api.featurelayer.OutStatistic;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

@JsonDeserialize(as = AddRemoteLayerParameters.class)
@ToolType(name = AddRemoteLayerParameters.NAME)
public class AddRemoteLayerParameters extends ToolParameters {

  public static final String NAME = "add-remote-layer";
  private final Params params;

  public AddRemoteLayerParameters(@JsonProperty("outDataset") String outDataset,
                                  @JsonProperty("params") Params params) {
    super(outDataset);
    this.params = params;
  }

  @Override
  public List<String> getInputIds() {
    // The tool reads from a remote URL, not from other datasets, so it has no input ids.
    return new ArrayList<>();
  }

  @Override
  public String getConnectorId() {
    return "remote-connector";
  }

  public Params getParams() {
    return params;
  }

  /**
   * Immutable after construction: every field is final.
   */
  public static class Params {

    private final String url;
    private final String where;
    private final String geometry;
    private final List<OutStatistic> outStatistics;
    private final String token;
    private final String groupByFieldsForStatistics;

    private final String inSR;
    private final String geometryType;
    private final String spatialRel;

    public Params(@JsonProperty("url") String url,
                  @JsonProperty("where") String where,
                  @JsonProperty("geometry") Object geometry,
                  @JsonProperty("outStatistics") List<OutStatistic> outStatistics,
                  @JsonProperty("token") String token,
                  @JsonProperty("groupByFieldsForStatistics") String groupByFieldsForStatistics,
                  @JsonProperty("inSR") Object inSR,
                  @JsonProperty("geometryType") String geometryType,
                  @JsonProperty("spatialRel") String spatialRel
    ) {
      this.url = url;
      this.where = where;

      if (geometry != null) {
        // A string is kept verbatim and is not checked to be valid JSON at this point.
        if (geometry instanceof String) {
          this.geometry = geometry.toString();
        } else {
          // A deserialized map or list is turned back into compact JSON text. For example, an
          // object {"x": 1, "y": 2} becomes "{"x":1,"y":2}", which GeometryEngine.jsonToGeometry
          // can then read.
          this.geometry = new ObjectMapper().convertValue(geometry, JsonNode.class).toString();
        }
      } else {
        this.geometry = null;
      }

      // The incoming list is not stored directly; it passes through ListUtils.newList.
      this.outStatistics = ListUtils.newList(outStatistics);
      this.token = token;
      this.groupByFieldsForStatistics = groupByFieldsForStatistics;

      if (inSR != null) {
        if (inSR instanceof String) {
          this.inSR = inSR.toString();
        } else {
          // Same conversion as geometry: a JSON object such as {"wkid": 4326} becomes its compact
          // text and later goes through SpatialReference.fromJson.
          this.inSR = new ObjectMapper().convertValue(inSR, JsonNode.class).toString();
        }
      } else {
        this.inSR = null;
      }

      this.geometryType = geometryType;
      this.spatialRel = spatialRel;
    }

    @Nullable
    public String getGeometryType() {
      return geometryType;
    }

    @Nullable
    public String getSpatialRel() {
      return spatialRel;
    }

    public String getUrl() {
      return url;
    }

    @Nullable
    public String getWhere() {
      return where;
    }

    @Nullable
    public String getGeometry() {
      return geometry;
    }

    public List<OutStatistic> getOutStatistics() {
      return ListUtils.newList(outStatistics);
    }

    @Nullable
    public String getToken() {
      return token;
    }

    /**
     * Raw comma-separated field names; AddRemoteLayer does the splitting.
     */
    public String getGroupByFieldsForStatistics() {
      return groupByFieldsForStatistics;
    }

    @Nullable
    public String getInSR() {
      return inSR;
    }
  }
}
