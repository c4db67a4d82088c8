/*
 * Carries the processing spatial reference for a geoprocessing request; it is serialized under
 * processSR.
 */
package com.esri.insights.gp;

import com.esri.insights.api.featurelayer.SpatialReference;
import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("PMD")
public class SpatialContext {
    private final SpatialReference spatialReference;

    public SpatialContext(SpatialReference spatialReference) {
        // Builds a new SpatialReference from the wkid, latest wkid and WKT instead of keeping the
        // caller's instance.
        this.spatialReference = new SpatialReference(spatialReference.getWkid(),
                spatialReference.getLatestWkid(),
                spatialReference.getWkt());
    }

    @JsonProperty("processSR")
    public SpatialReference getProcessSR() {
        return spatialReference;
    }

}
