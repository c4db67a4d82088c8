/*
 * Read-only view over EnrichParameters.Params together with the input geometry type and a spatial
 * reference. Buffer type, distance, variables, country and units are read from the wrapped params
 * on each call rather than stored here.
 */
package com.esri.insights.geoenrichment;

import com.esri.core.geometry.SpatialReference;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.analysis.EnrichParameters;
import com.esri.insights.api.analysis.EsriUnit;

import java.util.ArrayList;
import java.util.List;

public class EnrichServiceParams {

    private final EnrichParameters.Params params;
    private final GeometryType geometryType;
    /**
     * This is the core geometry SpatialReference, not the featurelayer type that EnrichService
     * takes.
     */
    private final SpatialReference spatialReference;

    public EnrichServiceParams(EnrichParameters.Params params,
                               GeometryType geometryType,
                               SpatialReference spatialReference) {
        this.params = params;
        this.geometryType = geometryType;
        this.spatialReference = spatialReference;
    }

    public GeometryType getGeometryType() {
        return geometryType;
    }

    public EnrichParameters.TravelMode getBufferType() {
        return params.getBufferType();
    }

    Double getDistance() {
        return params.getDistance();
    }

    List<EnrichParameters.EnrichVariable> getVariables() {
        // Returns a new ArrayList, so callers can change the list without touching the wrapped
        // params.
        return new ArrayList<>(params.getVariables());
    }

    public String getCountry() {
        return params.getCountry();
    }

    public EsriUnit getUnits() {
        return params.getUnits();
    }

    public SpatialReference getSpatialReference() {
        return spatialReference;
    }
}
