// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

/**
 * Buffers in the units of the spatial reference; the result is a polygon.
 */
public class OperatorBuffer extends Operator {

  OperatorBuffer() {
  }

  public static OperatorBuffer local() {
    return (OperatorBuffer) OperatorFactoryLocal.getInstance().getOperator(Type.Buffer);
  }

  @Override
  public Type getType() {
    return Type.Buffer;
  }

  public Geometry execute(Geometry geometry, SpatialReference spatialReference, double distance,
      ProgressTracker progressTracker) {
    if (geometry == null || geometry.isEmpty()) {
      return new Polygon();
    }
    return Jts.fromJts(Jts.toJts(geometry).buffer(distance, 24), Geometry.Type.Polygon);
  }
}
