// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import org.locationtech.jts.io.WKTWriter;

/**
 * Writes OGC well-known text (with Z when the geometry has Z).
 */
public class OperatorExportToWkt extends Operator {

  OperatorExportToWkt() {
  }

  public static OperatorExportToWkt local() {
    return (OperatorExportToWkt) OperatorFactoryLocal.getInstance().getOperator(Type.ExportToWkt);
  }

  @Override
  public Type getType() {
    return Type.ExportToWkt;
  }

  public String execute(int exportFlags, Geometry geometry, ProgressTracker progressTracker) {
    int dim = geometry.hasAttribute(VertexDescription.Semantics.Z) ? 3 : 2;
    return new WKTWriter(dim).write(Jts.toJts(geometry));
  }
}
