/*
 * Holds a layer extent and the spatial reference to process in, and Jackson writes its getters
 * under the keys extent and processSR.
 */
package com.esri.insights.client;

import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SpatialContext {

  private final FeatureLayer.Extent extent;
  private final FeatureClass.SpatialReference processSR;

  public SpatialContext(FeatureLayer.Extent extent, FeatureClass.SpatialReference processSR) {
    this.extent = extent;
    this.processSR = processSR;
  }

  @JsonProperty("extent")
  public FeatureLayer.Extent getExtent() {
    return extent;
  }

  @JsonProperty("processSR")
  public FeatureClass.SpatialReference getProcessSR() {
    return processSR;
  }
}
