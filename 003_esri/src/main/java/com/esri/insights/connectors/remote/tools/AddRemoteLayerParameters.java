/*
 * Carries the parameters of the add-remote-layer tool as read from JSON: an output dataset name
 * plus a nested Params object holding the layer URL and optional query settings. Params turns
 * geometry and inSR into JSON text, since either may arrive as JSON text or as already parsed
 * JSON, so AddRemoteLayer can parse both the same way. The tool takes no input datasets and
 * reports the remote connector id.
 */
package com.esri.insights.connectors.remote.tools;

import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.esri.insights.api.featurelayer.OutStatistic;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

@JsonDeserialize(as = AddRemoteLayerParameters.class)
@ToolType(name = AddRemoteLayerParameters.NAME)
public class AddRemoteLayerParameters extends ToolParameters {

  public static final String NAME = "add-remote-layer";
  private final Params params;

  public AddRemoteLayerParameters(@JsonProperty("outDataset") String outDataset, @JsonProperty("params") Params params) {
    super(outDataset);
    this.params = params;
  }

  @Override
  public List<String> getInputIds() {
    // Returns a new empty list on each call, since the tool reads from a URL and not from other
    // datasets.
    return new ArrayList<>();
  }

  @Override
  public String getConnectorId() {
    return "remote-connector";
  }

  public AddRemoteLayerParameters.Params getParams() {
    return params;
  }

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
    private final Set<String> outFields;

    public Params(@JsonProperty("url") String url,
                  @JsonProperty("where") String where,
                  @JsonProperty("geometry") Object geometry,
                  @JsonProperty("outStatistics") List<OutStatistic> outStatistics,
                  @JsonProperty("token") String token,
                  @JsonProperty("groupByFieldsForStatistics") String groupByFieldsForStatistics,
                  @JsonProperty("inSR") Object inSR,
                  @JsonProperty("geometryType") String geometryType,
                  @JsonProperty("spatialRel") String spatialRel,
                  @JsonProperty("outFields") Set<String> outFields) {
      this.url = url;
      this.where = where;

      // A null outFields stays null rather than becoming an empty set; otherwise the set is
      // wrapped as a read-only view, so changes the caller makes to its own set still show
      // through.
      if (outFields != null) {
        this.outFields = Collections.unmodifiableSet(outFields);
      } else {
        this.outFields = null;
      }

      if (geometry != null) {
        if (geometry instanceof String) { // already a JSON string
          this.geometry = geometry.toString();
        } else { // a parsed JSON object, serialize it back to text
          this.geometry = JsonUtils.newObjectMapper().convertValue(geometry, JsonNode.class).toString();
        }
      } else {
        this.geometry = null;
      }

      this.outStatistics = ListUtils.newList(outStatistics);
      this.token = token;
      this.groupByFieldsForStatistics = groupByFieldsForStatistics;
      if (inSR != null) {
        if (inSR instanceof String) {
          this.inSR = inSR.toString();
        } else {
          // A numeric inSR such as 3857 becomes the text "3857", which AddRemoteLayer then
          // recognizes as a numeric id; an object becomes its JSON text.
          this.inSR = JsonUtils.newObjectMapper().convertValue(inSR, JsonNode.class).toString();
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
     * Can be null like the other optional fields; AddRemoteLayer treats null and empty text alike,
     * as no grouping.
     */
    public String getGroupByFieldsForStatistics() {
      return groupByFieldsForStatistics;
    }

    @Nullable
    public String getInSR() {
      return inSR;
    }

    @Nullable
    public Set<String> getOutFields() {
      return outFields;
    }
  }

}
