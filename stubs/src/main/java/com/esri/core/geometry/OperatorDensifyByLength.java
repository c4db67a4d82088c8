// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import org.locationtech.jts.densify.Densifier;

/**
 * Adds vertices so that no segment is longer than the given length.
 */
public class OperatorDensifyByLength extends Operator {

  OperatorDensifyByLength() {
  }

  public static OperatorDensifyByLength local() {
    return (OperatorDensifyByLength) OperatorFactoryLocal.getInstance().getOperator(Type.DensifyByLength);
  }

  @Override
  public Type getType() {
    return Type.DensifyByLength;
  }

  public Geometry execute(Geometry geometry, double maxLength, ProgressTracker progressTracker) {
    if (geometry == null || geometry.isEmpty() || geometry.getDimension() == 0 || maxLength <= 0) {
      return geometry;
    }
    Geometry.Type type = geometry instanceof Envelope ? Geometry.Type.Polygon : geometry.getType();
    return Jts.fromJts(Densifier.densify(Jts.toJts(geometry), maxLength), type);
  }
}
