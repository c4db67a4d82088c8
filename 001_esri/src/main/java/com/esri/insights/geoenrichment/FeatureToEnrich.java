/*
 * Pairs a geometry to send for enrichment with the caller's key map, which is carried into the
 * matching EnrichedFeature.
 */
package com.esri.insights.geoenrichment;

import com.esri.core.geometry.Geometry;

import java.util.Map;

public class FeatureToEnrich {
    private final Geometry geometry;
    private final Map<String, Object> key;


    public FeatureToEnrich(Geometry geometry, Map<String, Object> key) {
        this.geometry = geometry;
        this.key = key;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public Map<String, Object> getKey() {
        return key;
    }
}
