// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

/**
 * The common part of two geometries, of the lower of their two dimensions.
 */
public class OperatorIntersection extends Operator {

  OperatorIntersection() {
  }

  public static OperatorIntersection local() {
    return (OperatorIntersection) OperatorFactoryLocal.getInstance().getOperator(Type.Intersection);
  }

  @Override
  public Type getType() {
    return Type.Intersection;
  }

  public Geometry execute(Geometry inputGeometry, Geometry intersector, SpatialReference spatialReference,
      ProgressTracker progressTracker) {
    Geometry.Type type = inputGeometry.getDimension() <= intersector.getDimension() ? inputGeometry.getType()
        : intersector.getType();
    if (type == Geometry.Type.Envelope) {
      type = Geometry.Type.Polygon;
    }
    if (inputGeometry.isEmpty() || intersector.isEmpty()) {
      return Jts.fromJts(Jts.FACTORY.createEmpty(0), type);
    }
    return Jts.fromJts(Topology.valid(inputGeometry).intersection(Topology.valid(intersector)), type);
  }
}
