/*
 * One entry of the layerDefs JSON list, bound by Jackson through the annotated constructor, giving
 * a layer id plus the where and outFields values that FeatureServiceResource puts into that
 * layer's query.
 */
package com.esri.insights.featureservice;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LayerDefinition {
  private final int layerId;
  private final String where;
  private final String outFields;

  public LayerDefinition(@JsonProperty("layerId") int layerId, @JsonProperty("where") String where,
      @JsonProperty("outFields") String outFields) {
    this.layerId = layerId;
    this.where = where;
    this.outFields = outFields;
  }

  @JsonProperty("layerId")
  public int getLayerId() {
    return layerId;
  }


  @JsonProperty("where")
  public String getWhere() {
    return where;
  }

  @JsonProperty("outFields")
  public String getOutFields() {
    return outFields;
  }
}
