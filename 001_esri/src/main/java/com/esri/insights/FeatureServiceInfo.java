/*
 * Describes a feature service's layers and tables, bound by Jackson from the JSON properties
 * "layers" and "tables" through the annotated constructor. Both collections pass through
 * ListUtils.newList on construction and on each read.
 */
package com.esri.insights;

import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

public class FeatureServiceInfo {

  private final Collection<FeatureLayerInfo> layers;
  private final Collection<FeatureLayerInfo> tables;

  public FeatureServiceInfo(@JsonProperty("layers") Collection<FeatureLayerInfo> layers, @JsonProperty("tables") Collection<FeatureLayerInfo> tables) {
    this.layers = ListUtils.newList(layers);
    this.tables = ListUtils.newList(tables);
  }

  public Collection<FeatureLayerInfo> getLayers() {
    return ListUtils.newList(layers);
  }

  public Collection<FeatureLayerInfo> getTables() {
    return ListUtils.newList(tables);
  }
}
