/*
 * Fetches a portal item's data document by item id. The nested classes bind only layers[].id and
 * layers[].layerDefinition.definitionExpression. HostedDatasetFactory matches a layer by id in
 * this data and rejects it when a non-blank definition expression is found.
 */
package com.esri.insights.portal;

import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

public interface FeatureLayerItemProvider {

  FeaturerLayerItemData getFeaturerLayerItemData(String itemId);

  class FeaturerLayerItemData {

    private final Collection<Layer> layers;

    public FeaturerLayerItemData(@JsonProperty("layers") Collection<Layer> layers) {
      this.layers = ListUtils.newList(layers);
    }

    public Collection<Layer> getLayers() {
      return ListUtils.newList(this.layers);
    }
  }

  /**
   * This is a different type from the package-level Layer used by AdminFeatureServiceInfo. Only
   * the id and layerDefinition are bound here, and the id is what HostedDatasetFactory compares.
   */
  class Layer {

    private final int id;
    private final LayerDefinition layerDefinition;

    public Layer(
        @JsonProperty("id") int id,
        @JsonProperty("layerDefinition") LayerDefinition layerDefinition) {
      this.id = id;
      this.layerDefinition = layerDefinition;
    }

    public int getId() {
      return this.id;
    }

    public LayerDefinition getLayerDefinition() {
      return this.layerDefinition;
    }
  }

  class LayerDefinition {

    private final String definitionExpression;

    public LayerDefinition(@JsonProperty("definitionExpression") String definitionExpression) {
      this.definitionExpression = definitionExpression;
    }

    public String getDefinitionExpression() {
      return this.definitionExpression;
    }
  }
}
