/*
 * Exposes a column's geometry type and spatial reference, either of which may be null;
 * TableDetails.hasGeometry counts a column only when it implements this and its geometry type is
 * non-null.
 */
package com.esri.insights.api.catalog;

import com.esri.insights.api.GeometryType;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import javax.annotation.Nullable;

public interface WithGeometry {

    @Nullable
    @JsonView(RestApi.Visible.class)
    @JsonProperty("geometryType")
    GeometryType getGeometryType();

    @Nullable
    @JsonView(RestApi.Visible.class)
    @JsonProperty("spatialReference")
    SpatialReference getSpatialReference();
}
