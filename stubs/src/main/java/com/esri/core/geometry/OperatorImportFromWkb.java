// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;

import java.nio.ByteBuffer;

/**
 * Reads OGC well-known binary (either byte order, with or without Z).
 */
public class OperatorImportFromWkb extends Operator {

  OperatorImportFromWkb() {
  }

  public static OperatorImportFromWkb local() {
    return (OperatorImportFromWkb) OperatorFactoryLocal.getInstance().getOperator(Type.ImportFromWkb);
  }

  @Override
  public Type getType() {
    return Type.ImportFromWkb;
  }

  static org.locationtech.jts.geom.Geometry read(ByteBuffer wkbBuffer) {
    ByteBuffer b = wkbBuffer.duplicate();
    byte[] bytes = new byte[b.remaining()];
    b.get(bytes);
    try {
      return new WKBReader(Jts.FACTORY).read(bytes);
    } catch (ParseException e) {
      throw new GeometryException("invalid WKB", e);
    }
  }

  /** The geometry in the buffer; a type other than Unknown sets the type of the result. */
  public Geometry execute(int importFlags, Geometry.Type type, ByteBuffer wkbBuffer, ProgressTracker progressTracker) {
    return Jts.fromJts(read(wkbBuffer), type);
  }

  /** The geometry in the buffer as a structure whose members hold the parts of a collection. */
  public OGCStructure executeOGC(int importFlags, ByteBuffer wkbBuffer, ProgressTracker progressTracker) {
    return OGCStructure.of(read(wkbBuffer));
  }
}
