// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import org.locationtech.jts.geom.util.GeometryFixer;

/**
 * Makes geometries simple: polygons get valid rings oriented clockwise (holes counterclockwise),
 * polylines lose repeated vertices, multipoints lose repeated points.
 */
public class OperatorSimplify extends Operator {

  OperatorSimplify() {
  }

  public static OperatorSimplify local() {
    return (OperatorSimplify) OperatorFactoryLocal.getInstance().getOperator(Type.Simplify);
  }

  @Override
  public Type getType() {
    return Type.Simplify;
  }

  public Geometry execute(Geometry geometry, SpatialReference spatialReference, boolean forceSimplify,
      ProgressTracker progressTracker) {
    if (geometry == null || geometry.isEmpty() || geometry instanceof Point || geometry instanceof Envelope) {
      return geometry;
    }
    org.locationtech.jts.geom.Geometry j = Jts.toJts(geometry);
    j = geometry instanceof MultiPoint ? j.union() : GeometryFixer.fix(j);
    return copyAttributes(geometry, Jts.fromJts(j, geometry.getType()));
  }

  /** The result declares the Z and M attributes the input declared. */
  static Geometry copyAttributes(Geometry from, Geometry to) {
    if (from.hasAttribute(VertexDescription.Semantics.Z)) {
      to.addAttribute(VertexDescription.Semantics.Z);
    }
    if (from.hasAttribute(VertexDescription.Semantics.M)) {
      to.addAttribute(VertexDescription.Semantics.M);
    }
    return to;
  }
}
