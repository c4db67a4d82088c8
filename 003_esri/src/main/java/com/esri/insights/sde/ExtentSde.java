/*
 * Narrows the feature-layer Extent to one whose spatial reference is a SpatialReferenceSde, so
 * callers get the SDE SRID accessor without casting. Jackson builds it through the annotated
 * constructor. The four-bound constructor leaves both 360-degree bounds null, and the Envelope
 * constructor passes the conversion to the superclass.
 */
package com.esri.insights.sde;

import com.esri.core.geometry.Envelope;
import com.esri.insights.api.featurelayer.Extent;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

public class ExtentSde extends Extent {
    public ExtentSde(
            @JsonProperty("xmin") double xmin, @JsonProperty("ymin") double ymin, @JsonProperty("xmax") double xmax,
            @JsonProperty("ymax") double ymax,
            @Nullable @JsonProperty("xmin360") Double xmin360, @Nullable @JsonProperty("xmax360") Double xmax360,
            @JsonProperty("spatialReference") SpatialReferenceSde spatialReference) {
        super(xmin, ymin, xmax, ymax, xmin360, xmax360, spatialReference);
    }

    public ExtentSde(double xmin, double ymin, double xmax, double ymax,
                  SpatialReferenceSde spatialReference) {
        this(xmin, ymin, xmax, ymax, null, null, spatialReference);
    }

    public ExtentSde(Envelope extent, SpatialReferenceSde outSR) {
        super(extent, outSR);
    }

    @Override
    public SpatialReferenceSde getSpatialReference() {
        // Every constructor here hands only a SpatialReferenceSde to the superclass, which is what
        // this cast relies on.
        return (SpatialReferenceSde) super.getSpatialReference();
    }
}
