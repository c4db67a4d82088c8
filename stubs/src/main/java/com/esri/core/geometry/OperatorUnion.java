// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges geometries into one of the highest dimension among them.
 */
public class OperatorUnion extends Operator {

  OperatorUnion() {
  }

  public static OperatorUnion local() {
    return (OperatorUnion) OperatorFactoryLocal.getInstance().getOperator(Type.Union);
  }

  @Override
  public Type getType() {
    return Type.Union;
  }

  /**
   * As in the other stub operators, the progress tracker goes unused here, unlike the library,
   * where it serves to report progress and cancel.
   */
  public Geometry execute(Geometry[] geometries, SpatialReference spatialReference, ProgressTracker progressTracker) {
    List<org.locationtech.jts.geom.Geometry> parts = new ArrayList<>();
    Geometry.Type type = Geometry.Type.Point;
    int dim = -1;
    for (Geometry g : geometries) {
      if (g == null) {
        continue;
      }
      if (g.getDimension() > dim || g.getDimension() == dim && g.getType() == Geometry.Type.MultiPoint) {
        dim = g.getDimension();
        type = g instanceof Envelope ? Geometry.Type.Polygon : g.getType();
      }
      if (!g.isEmpty()) {
        parts.add(Topology.valid(g));
      }
    }
    if (type == Geometry.Type.Point && parts.size() > 1) {
      type = Geometry.Type.MultiPoint;
    }
    org.locationtech.jts.geom.Geometry all = Jts.FACTORY.buildGeometry(parts);
    return Jts.fromJts(parts.isEmpty() ? all : all.union(), type);
  }
}
