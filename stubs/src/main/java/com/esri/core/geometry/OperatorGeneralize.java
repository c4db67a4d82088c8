// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;

/**
 * Removes vertices closer than the given deviation to the line through their neighbours
 * (Douglas-Peucker).
 */
public class OperatorGeneralize extends Operator {

  OperatorGeneralize() {
  }

  public static OperatorGeneralize local() {
    return (OperatorGeneralize) OperatorFactoryLocal.getInstance().getOperator(Type.Generalize);
  }

  @Override
  public Type getType() {
    return Type.Generalize;
  }

  public Geometry execute(Geometry geometry, double maxDeviation, boolean removeDegenerateParts,
      ProgressTracker progressTracker) {
    if (geometry == null || geometry.isEmpty() || geometry.getDimension() == 0 || geometry instanceof Envelope
        || maxDeviation <= 0) {
      return geometry;
    }
    org.locationtech.jts.geom.Geometry j = DouglasPeuckerSimplifier.simplify(Jts.toJts(geometry), maxDeviation);
    return Jts.fromJts(j, geometry.getType());
  }
}
