/*
 * Converts between Well-Known Text and geometry objects through the geometry library's operators,
 * with default flags unless the caller supplies export flags.
 */
package com.esri.insights.api.utils;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorImportFromWkt;

public final class GeometryWktUtils {
  private GeometryWktUtils() {}

  public static Geometry fromWkt(final String wktString) {
    final OperatorFactoryLocal factory = OperatorFactoryLocal.getInstance();

    final OperatorImportFromWkt operatorImport =
        (OperatorImportFromWkt) factory.getOperator(Operator.Type.ImportFromWkt);

    // Import flags 0 select default options, Geometry.Type.Unknown lets the WKT text decide the
    // geometry type, and no progress tracker is passed.
    return operatorImport.execute(0, Geometry.Type.Unknown, wktString, null);
  }

  public static String toWkt(final MapGeometry mapGeometry) {
    // Only the geometry is written; the spatial reference held by the MapGeometry is not included.
    return toWkt(mapGeometry.getGeometry());
  }

  public static String toWkt(final Geometry geometry) {
    // Export flags 0 request default output; the overload below takes specific flags.
    return GeometryEngine.geometryToWkt(geometry, 0);
  }

  public static String toWkt(final Geometry geometry, int wktExportFlags) {
    return GeometryEngine.geometryToWkt(geometry, wktExportFlags);
  }
}
