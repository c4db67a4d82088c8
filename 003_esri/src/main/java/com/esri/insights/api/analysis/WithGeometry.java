/*
 * Declares the map properties a geometry-bearing type exposes in the visible REST view: display
 * field, geometry type, an Extent subtype chosen by the implementer, and drawing info.
 * SpatialAggregateParameters reads getGeometryType through this interface to require polygons.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.GeometryType;
import com.esri.insights.api.featurelayer.DrawingInfoNode;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

public interface WithGeometry<E extends Extent> {
  @JsonView(RestApi.Visible.class)
  @JsonProperty(
      "displayField")
  String getDisplayField();

  @JsonView(RestApi.Visible.class)
  @JsonProperty(
      "geometryType")
  GeometryType getGeometryType();

  @JsonView(RestApi.Visible.class)
  @JsonProperty(
      "extent")
  E getExtent();

  @JsonView(RestApi.Visible.class)
  @JsonProperty(
      "drawingInfo")
  DrawingInfoNode getDrawingInfo();
}
