/*
 * One entity of a legacy dataset, holding an id and its feature-layer query, created by Jackson
 * through the package-private constructor. The id can be reassigned afterwards, but the query
 * cannot.
 */
package com.esri.insights.connectors.remote.legacy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LegacyEntity {
    private String id;
    private LegacyFeatureLayerQuery featureLayer;

    @JsonCreator
    LegacyEntity(@JsonProperty("id") String id, @JsonProperty("featureLayer") LegacyFeatureLayerQuery featureLayerQuery) {
        this.id = id;
        this.featureLayer = featureLayerQuery;
    }

    public LegacyFeatureLayerQuery getFeatureLayer() {
        return featureLayer;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
