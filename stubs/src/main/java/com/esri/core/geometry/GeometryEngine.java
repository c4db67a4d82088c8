// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

/**
 * Shortcuts to the operators.
 */
public final class GeometryEngine {
  private GeometryEngine() {
  }

  /** Reads Esri JSON; the result holds the geometry and the spatialReference found in it. */
  public static MapGeometry jsonToGeometry(String json) {
    return OperatorImportFromJson.local().execute(Geometry.Type.Unknown, json);
  }

  public static String geometryToJson(SpatialReference spatialReference, Geometry geometry) {
    return OperatorExportToJson.local().execute(spatialReference, geometry);
  }

  public static String geometryToWkt(Geometry geometry, int exportFlags) {
    return OperatorExportToWkt.local().execute(exportFlags, geometry, null);
  }

  /** Reads a GeoJSON geometry with the spatial reference its crs names (null when it has no crs). */
  public static MapGeometry geoJsonToGeometry(String json) {
    return GeoJson.read(json);
  }

  public static Geometry project(Geometry geometry, SpatialReference inputSR, SpatialReference outputSR) {
    return OperatorProject.local().execute(geometry, ProjectionTransformation.create(inputSR, outputSR), null);
  }

  public static Geometry union(Geometry[] geometries, SpatialReference spatialReference) {
    return OperatorUnion.local().execute(geometries, spatialReference, null);
  }
}
