/*
 * Holds a spatial filter for a view layer: the spatial operator, the geometry to test against and
 * a field name, all fixed at construction with no checks.
 */
package com.esri.insights.api.featurelayer;

import com.esri.core.geometry.Geometry;
import com.esri.insights.api.analysis.FilterParams;

public class ViewLayerDefinition {

  /**
   * Shared instance with every part null.
   */
  public static final ViewLayerDefinition INVALID = new ViewLayerDefinition(null,null,null);

  private final FilterParams.Spatial.Operator operator;
  private final Geometry geometry;
  private final String field;

  public ViewLayerDefinition(FilterParams.Spatial.Operator operator, Geometry geometry, String field) {
    this.operator = operator;
    this.geometry = geometry;
    this.field = field;
  }

  public FilterParams.Spatial.Operator getOperator() {
    return operator;
  }

  public Geometry getGeometry() {
    return geometry;
  }

  public String getField() {
    return field;
  }


}
