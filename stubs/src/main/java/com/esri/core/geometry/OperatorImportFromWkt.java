// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

/**
 * Reads OGC well-known text.
 */
public class OperatorImportFromWkt extends Operator {

  OperatorImportFromWkt() {
  }

  public static OperatorImportFromWkt local() {
    return (OperatorImportFromWkt) OperatorFactoryLocal.getInstance().getOperator(Type.ImportFromWkt);
  }

  @Override
  public Type getType() {
    return Type.ImportFromWkt;
  }

  /** The geometry in the text; a type other than Unknown sets the type of the result. */
  public Geometry execute(int importFlags, Geometry.Type type, String wktString, ProgressTracker progressTracker) {
    try {
      return Jts.fromJts(new WKTReader(Jts.FACTORY).read(wktString), type);
    } catch (ParseException e) {
      throw new IllegalArgumentException("invalid WKT: " + e.getMessage(), e);
    }
  }
}
