/*
 * Extends the field builder with geometry settings: type, extent, drawing info and display field.
 * Each setter is bound to a JSON property, so Jackson can fill it, and returns the builder for
 * chaining under the same extent type E.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.GeometryType;
import com.esri.insights.api.featurelayer.DrawingInfoNode;
import com.esri.insights.api.featurelayer.Extent;
import com.fasterxml.jackson.annotation.JsonProperty;

public interface GeometryFieldBuilder<E extends Extent> extends FieldBuilder {

  @JsonProperty("geometryType")
  GeometryFieldBuilder<E> withGeometryType(GeometryType geometryType);

  @JsonProperty("extent")
  GeometryFieldBuilder<E> withExtent(E extent);

  @JsonProperty("drawingInfo")
  GeometryFieldBuilder<E> withDrawingInfo(DrawingInfoNode drawingInfo);

  @JsonProperty("displayField")
  GeometryFieldBuilder<E> withDisplayField(String displayField);
}
