// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import java.nio.ByteBuffer;

/**
 * Reads a shape record (see EsriShape); the null shape gives an empty geometry of the asked type.
 */
public class OperatorImportFromESRIShape extends Operator {

  OperatorImportFromESRIShape() {
  }

  public static OperatorImportFromESRIShape local() {
    return (OperatorImportFromESRIShape) OperatorFactoryLocal.getInstance().getOperator(Type.ImportFromESRIShape);
  }

  @Override
  public Type getType() {
    return Type.ImportFromESRIShape;
  }

  public Geometry execute(int importFlags, Geometry.Type type, ByteBuffer shapeBuffer) {
    Geometry g = EsriShape.read(shapeBuffer);
    if (g == null) {
      return type == Geometry.Type.Unknown ? null : Jts.fromJts(Jts.FACTORY.createEmpty(0), type);
    }
    return g;
  }
}
