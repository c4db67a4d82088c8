/*
 * Narrows Extent so that its spatial reference is a HanaSpatialReference: each constructor accepts
 * only that type, and getSpatialReference casts the inherited value back to it.
 */
package com.esri.insights.saphana.dataset;

import com.esri.core.geometry.Envelope;
import com.esri.insights.api.featurelayer.Extent;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Extent whose spatial reference carries the HANA SRID.
 */
public class HanaExtent extends Extent {

    /**
     * JSON creator. xmin360/xmax360 are nullable; null means no shifted x-range.
     */
    public HanaExtent(@JsonProperty("xmin") double xmin,
                      @JsonProperty("ymin") double ymin,
                      @JsonProperty("xmax") double xmax,
                      @JsonProperty("ymax") double ymax,
                      @JsonProperty("xmin360") Double xmin360,
                      @JsonProperty("xmax360") Double xmax360,
                      @JsonProperty("spatialReference") HanaSpatialReference spatialReference) {
        super(xmin, ymin, xmax, ymax, xmin360, xmax360, spatialReference);
    }

    public HanaExtent(Envelope envelope, HanaSpatialReference spatialReference) {
        super(envelope, spatialReference);
    }

    /**
     * Builds an extent with no shifted x-range by passing null for xmin360 and xmax360 through the
     * JSON constructor.
     */
    public HanaExtent(double xmin, double ymin, double xmax, double ymax, HanaSpatialReference spatialReference) {
        this(xmin, ymin, xmax, ymax, null, null, spatialReference);
    }

    @Override
    public HanaSpatialReference getSpatialReference() {
        // The cast relies on the constructors here, which only pass a HanaSpatialReference; a null
        // reference comes back as null.
        return (HanaSpatialReference) super.getSpatialReference();
    }
}
