// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry.ogc;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.OperatorExportToGeoJson;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * A geometry seen through the OGC simple-features names, read from and written to GeoJSON and WKT.
 */
public class OGCGeometry {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final Geometry geometry;
  private final SpatialReference spatialReference;
  private final String type;

  OGCGeometry(Geometry geometry, SpatialReference spatialReference, String type) {
    this.geometry = geometry;
    this.spatialReference = spatialReference;
    this.type = type;
  }

  /** The OGC type follows the geometry: a multi type when it has several points, paths or outer rings. */
  public static OGCGeometry createFromEsriGeometry(Geometry geometry, SpatialReference spatialReference) {
    String type;
    switch (geometry.getType()) {
      case Point:
        type = "Point";
        break;
      case MultiPoint:
        type = "MultiPoint";
        break;
      case Polyline:
        type = ((MultiPath) geometry).getPathCount() > 1 ? "MultiLineString" : "LineString";
        break;
      case Polygon:
        type = ((Polygon) geometry).getExteriorRingCount() > 1 ? "MultiPolygon" : "Polygon";
        break;
      default:
        type = "Polygon";
    }
    return new OGCGeometry(geometry, spatialReference, type);
  }

  /** Reads a GeoJSON geometry; its crs names the spatial reference (null when it has none). */
  public static OGCGeometry fromGeoJson(String json) {
    MapGeometry mg = GeometryEngine.geoJsonToGeometry(json);
    try {
      return new OGCGeometry(mg.getGeometry(), mg.getSpatialReference(), MAPPER.readTree(json).path("type").asText());
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** The OGC type name, such as Point, LineString or MultiPolygon. */
  public String geometryType() {
    return type;
  }

  public Geometry getEsriGeometry() {
    return geometry;
  }

  public SpatialReference getEsriSpatialReference() {
    return spatialReference;
  }

  public String asGeoJson() {
    return OperatorExportToGeoJson.local().execute(spatialReference, geometry);
  }
}
