package com.esri.insights.api.featurelayer;

import com.esri.insights.api.InsightsException;

/**
 * The spatial relationship of a feature layer query, in the text form the feature service REST
 * API uses ("esriSpatialRelIntersects", ...).
 */
public enum SpatialRel {
    INTERSECTS("esriSpatialRelIntersects"),
    CONTAINS("esriSpatialRelContains"),
    CROSSES("esriSpatialRelCrosses"),
    ENVELOPE_INTERSECTS("esriSpatialRelEnvelopeIntersects"),
    INDEX_INTERSECTS("esriSpatialRelIndexIntersects"),
    OVERLAPS("esriSpatialRelOverlaps"),
    TOUCHES("esriSpatialRelTouches"),
    WITHIN("esriSpatialRelWithin");

    private final String text;

    SpatialRel(String text) {
        this.text = text;
    }

    /**
     * Matching is exact. Unknown text is an invalid spatialRel parameter.
     */
    public static SpatialRel fromString(String text) {
        for (SpatialRel spatialRel : values()) {
            if (spatialRel.text.equals(text)) {
                return spatialRel;
            }
        }
        throw InsightsException.invalidParameters("spatialRel", text);
    }

    @Override
    public String toString() {
        return text;
    }
}
