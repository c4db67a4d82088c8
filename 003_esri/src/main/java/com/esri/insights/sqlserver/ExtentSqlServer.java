/*
 * Extent tied to a SQL Server spatial reference, with optional shifted x bounds (xmin360, xmax360)
 * for data that wraps a pannable world. The JSON-named constructor takes the shifted bounds as
 * nullable values; the five-argument constructor passes null for both. getSpatialReference narrows
 * the base type, and the cast relies on every constructor here taking a SpatialReferenceSqlServer.
 */
package com.esri.insights.sqlserver;

import com.esri.core.geometry.Envelope;
import com.esri.insights.api.featurelayer.Extent;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Database-specific extent
 */
public class ExtentSqlServer extends Extent {
    public ExtentSqlServer(@JsonProperty("xmin") double xmin,
                           @JsonProperty("ymin") double ymin,
                           @JsonProperty("xmax") double xmax,
                           @JsonProperty("ymax") double ymax,
                           @JsonProperty("xmin360") Double xmin360,
                           @JsonProperty("xmax360") Double xmax360,
                           @JsonProperty("spatialReference") SpatialReferenceSqlServer spatialReference) {
        super(xmin, ymin, xmax, ymax, xmin360, xmax360, spatialReference);
    }

    public ExtentSqlServer(Envelope envelope, SpatialReferenceSqlServer spatialReference) {
        super(envelope, spatialReference);
    }

    public ExtentSqlServer(double xmin, double ymin, double xmax, double ymax, SpatialReferenceSqlServer spatialReference) {
        this(xmin,
                ymin,
                xmax,
                ymax,
                null,
                null,
                spatialReference);
    }

    @Override
    public SpatialReferenceSqlServer getSpatialReference() {
        return (SpatialReferenceSqlServer) super.getSpatialReference();
    }
}
