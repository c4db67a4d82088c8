// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.WKBWriter;

import java.nio.ByteBuffer;

/**
 * Writes OGC well-known binary (little endian; with Z when the geometry has Z). A polygon with
 * several outer rings becomes a multipolygon, a polyline with several paths a multilinestring.
 */
public class OperatorExportToWkb extends Operator {

  OperatorExportToWkb() {
  }

  public static OperatorExportToWkb local() {
    return (OperatorExportToWkb) OperatorFactoryLocal.getInstance().getOperator(Type.ExportToWkb);
  }

  @Override
  public Type getType() {
    return Type.ExportToWkb;
  }

  public ByteBuffer execute(int exportFlags, Geometry geometry, ProgressTracker progressTracker) {
    int dim = geometry.hasAttribute(VertexDescription.Semantics.Z) ? 3 : 2;
    byte[] bytes = new WKBWriter(dim, ByteOrderValues.LITTLE_ENDIAN).write(Jts.toJts(geometry));
    return ByteBuffer.wrap(bytes);
  }
}
