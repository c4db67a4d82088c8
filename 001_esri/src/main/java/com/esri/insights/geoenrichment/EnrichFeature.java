/*
 * A study area sent to the Enrich endpoint: a feature whose attributes, as EnrichService builds
 * them, hold only its batch "oid", serialized with an extra aggregateMultipleCountries property.
 */
package com.esri.insights.geoenrichment;

import com.esri.core.geometry.Geometry;
import com.esri.insights.api.featurelayer.Feature;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class EnrichFeature extends Feature {

    public EnrichFeature(Map<String, Object> attributes, Geometry geometry) {
        super(attributes, geometry);
    }

    // Study areas sent for enrichment are always reported as aggregated.
    @JsonProperty("aggregateMultipleCountries")
    public boolean isAggregateMultipleCountries() {
        return true;
    }
}
