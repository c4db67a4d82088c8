// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.LinearRing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes GeoJSON geometries (RFC 7946: outer rings counterclockwise). A spatial
 * reference other than WGS84 is written as a named crs, and read back from one; a geometry read
 * without a crs has no spatial reference.
 */
final class GeoJson {
  private GeoJson() {
  }

  static String write(SpatialReference sr, Geometry g) {
    ObjectNode n = EsriJson.MAPPER.createObjectNode();
    org.locationtech.jts.geom.Geometry j = Jts.toJts(g);
    if (g instanceof Point || g instanceof MultiPoint) {
      n.put("type", g instanceof Point ? "Point" : "MultiPoint");
    } else if (g instanceof Polyline) {
      n.put("type", j instanceof org.locationtech.jts.geom.LineString ? "LineString" : "MultiLineString");
    } else {
      n.put("type", j instanceof org.locationtech.jts.geom.MultiPolygon ? "MultiPolygon" : "Polygon");
    }
    ArrayNode c = n.putArray("coordinates");
    if (g instanceof Point) {
      if (!g.isEmpty()) {
        position(c, j.getCoordinate());
        n.set("coordinates", c.get(0));
      }
    } else if (g instanceof MultiPoint) {
      positions(c, j.getCoordinates());
    } else if (j instanceof org.locationtech.jts.geom.LineString) {
      positions(c, j.getCoordinates());
    } else if (g instanceof Polyline) {
      for (int i = 0; i < j.getNumGeometries(); i++) {
        positions(c.addArray(), j.getGeometryN(i).getCoordinates());
      }
    } else if (j instanceof org.locationtech.jts.geom.Polygon) {
      polygon(c, (org.locationtech.jts.geom.Polygon) j);
    } else {
      for (int i = 0; i < j.getNumGeometries(); i++) {
        polygon(c.addArray(), (org.locationtech.jts.geom.Polygon) j.getGeometryN(i));
      }
    }
    if (sr != null && sr.getLatestID() != 4326 && sr.getID() > 0) {
      ObjectNode crs = n.putObject("crs");
      crs.put("type", "name");
      crs.putObject("properties").put("name", sr.getAuthority() + ":" + sr.getLatestID());
    }
    return n.toString();
  }

  private static void polygon(ArrayNode arr, org.locationtech.jts.geom.Polygon p) {
    if (p.isEmpty()) {
      return;
    }
    ring(arr.addArray(), p.getExteriorRing().getCoordinates(), true);
    for (int i = 0; i < p.getNumInteriorRing(); i++) {
      ring(arr.addArray(), p.getInteriorRingN(i).getCoordinates(), false);
    }
  }

  private static void positions(ArrayNode arr, Coordinate[] cs) {
    for (Coordinate c : cs) {
      position(arr, c);
    }
  }

  /** Writes a ring counterclockwise when ccw is true, clockwise otherwise. */
  private static void ring(ArrayNode arr, Coordinate[] cs, boolean ccw) {
    boolean reverse = Orientation.isCCW(cs) != ccw;
    for (int i = 0; i < cs.length; i++) {
      position(arr, cs[reverse ? cs.length - 1 - i : i]);
    }
  }

  private static void position(ArrayNode arr, Coordinate c) {
    ArrayNode p = arr.addArray();
    p.add(c.getX());
    p.add(c.getY());
    if (!Double.isNaN(c.getZ())) {
      p.add(c.getZ());
    }
  }

  static MapGeometry read(String json) {
    JsonNode n;
    try {
      n = EsriJson.MAPPER.readTree(json);
    } catch (IOException e) {
      throw new GeometryException("invalid GeoJSON", e);
    }
    String type = n.path("type").asText();
    JsonNode c = n.path("coordinates");
    Geometry g;
    switch (type) {
      case "Point": {
        g = c.size() < 2 ? new Point() : Jts.fromJts(Jts.FACTORY.createPoint(coord(c)), Geometry.Type.Point);
        break;
      }
      case "MultiPoint":
        g = Jts.fromJts(Jts.FACTORY.createMultiPointFromCoords(coords(c)), Geometry.Type.MultiPoint);
        break;
      case "LineString":
        g = Jts.fromJts(Jts.FACTORY.createLineString(coords(c)), Geometry.Type.Polyline);
        break;
      case "MultiLineString": {
        List<org.locationtech.jts.geom.LineString> lines = new ArrayList<>();
        for (JsonNode l : c) {
          lines.add(Jts.FACTORY.createLineString(coords(l)));
        }
        g = Jts.fromJts(Jts.FACTORY.createMultiLineString(lines.toArray(new org.locationtech.jts.geom.LineString[0])),
            Geometry.Type.Polyline);
        break;
      }
      case "Polygon":
        g = Jts.fromJts(polygon(c), Geometry.Type.Polygon);
        break;
      case "MultiPolygon": {
        List<org.locationtech.jts.geom.Polygon> polys = new ArrayList<>();
        for (JsonNode p : c) {
          polys.add(polygon(p));
        }
        g = Jts.fromJts(Jts.FACTORY.createMultiPolygon(polys.toArray(new org.locationtech.jts.geom.Polygon[0])),
            Geometry.Type.Polygon);
        break;
      }
      default:
        throw new GeometryException("unsupported GeoJSON geometry type " + type);
    }
    return new MapGeometry(g, crs(n.get("crs")));
  }

  private static SpatialReference crs(JsonNode crs) {
    String name = crs == null ? "" : crs.path("properties").path("name").asText("");
    if (name.isEmpty()) {
      return null;
    }
    if (name.endsWith("CRS84")) {
      return SpatialReference.create(4326);
    }
    String code = name.substring(name.lastIndexOf(':') + 1);
    return SpatialReference.create(Integer.parseInt(code));
  }

  private static org.locationtech.jts.geom.Polygon polygon(JsonNode rings) {
    if (rings.size() == 0) {
      return Jts.FACTORY.createPolygon();
    }
    LinearRing shell = Jts.FACTORY.createLinearRing(coords(rings.get(0)));
    LinearRing[] holes = new LinearRing[rings.size() - 1];
    for (int i = 1; i < rings.size(); i++) {
      holes[i - 1] = Jts.FACTORY.createLinearRing(coords(rings.get(i)));
    }
    return Jts.FACTORY.createPolygon(shell, holes);
  }

  private static Coordinate coord(JsonNode p) {
    return p.size() > 2 ? new Coordinate(p.get(0).asDouble(), p.get(1).asDouble(), p.get(2).asDouble())
        : new Coordinate(p.get(0).asDouble(), p.get(1).asDouble());
  }

  private static Coordinate[] coords(JsonNode arr) {
    Coordinate[] out = new Coordinate[arr.size()];
    for (int i = 0; i < out.length; i++) {
      out[i] = coord(arr.get(i));
    }
    return out;
  }
}
