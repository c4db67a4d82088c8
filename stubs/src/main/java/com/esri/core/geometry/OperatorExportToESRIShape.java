// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import java.nio.ByteBuffer;

/**
 * Writes the shape record of a geometry (see EsriShape).
 */
public class OperatorExportToESRIShape extends Operator {

  OperatorExportToESRIShape() {
  }

  public static OperatorExportToESRIShape local() {
    return (OperatorExportToESRIShape) OperatorFactoryLocal.getInstance().getOperator(Type.ExportToESRIShape);
  }

  @Override
  public Type getType() {
    return Type.ExportToESRIShape;
  }

  public ByteBuffer execute(int exportFlags, Geometry geometry) {
    return EsriShape.write(geometry);
  }
}
