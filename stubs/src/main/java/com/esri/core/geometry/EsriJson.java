// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

/**
 * Reads and writes geometries in the JSON form of the REST API: x/y for points, points for
 * multipoints, paths for polylines, rings for polygons, xmin/ymin/xmax/ymax for envelopes, and
 * hasZ/hasM with the extra values after x and y.
 */
final class EsriJson {
  static final ObjectMapper MAPPER = new ObjectMapper();

  private EsriJson() {
  }

  /** Writes the geometry; decimals, when not negative, rounds x and y to that many decimals. */
  static String write(SpatialReference sr, Geometry g, int decimals) {
    ObjectNode n = MAPPER.createObjectNode();
    boolean z = g != null && g.hasAttribute(VertexDescription.Semantics.Z);
    boolean m = g != null && g.hasAttribute(VertexDescription.Semantics.M);
    if (g == null) {
      // only the spatial reference
    } else if (g instanceof Point) {
      Point p = (Point) g;
      if (p.isEmpty()) {
        n.putNull("x");
        n.putNull("y");
      } else {
        n.put("x", round(p.getX(), decimals));
        n.put("y", round(p.getY(), decimals));
        if (z) {
          n.put("z", p.getZ());
        }
        if (m) {
          putNumber(n, "m", p.getM());
        }
      }
    } else if (g instanceof Envelope) {
      Envelope e = (Envelope) g;
      if (e.isEmpty()) {
        n.putNull("xmin");
        n.putNull("ymin");
        n.putNull("xmax");
        n.putNull("ymax");
      } else {
        n.put("xmin", round(e.getXMin(), decimals));
        n.put("ymin", round(e.getYMin(), decimals));
        n.put("xmax", round(e.getXMax(), decimals));
        n.put("ymax", round(e.getYMax(), decimals));
      }
    } else {
      MultiVertexGeometry mv = (MultiVertexGeometry) g;
      if (z) {
        n.put("hasZ", true);
      }
      if (m) {
        n.put("hasM", true);
      }
      if (g instanceof MultiPoint) {
        ArrayNode pts = n.putArray("points");
        for (int i = 0; i < mv.getPointCount(); i++) {
          vertex(pts, mv, i, z, m, decimals);
        }
      } else {
        MultiPath mp = (MultiPath) g;
        boolean polygon = g instanceof Polygon;
        ArrayNode parts = n.putArray(polygon ? "rings" : "paths");
        for (int p = 0; p < mp.getPathCount(); p++) {
          ArrayNode part = parts.addArray();
          int s = mp.getPathStart(p);
          int e = mp.getPathEnd(p);
          for (int i = s; i < e; i++) {
            vertex(part, mv, i, z, m, decimals);
          }
          if (polygon && e > s && !mp.getXY(s).equals(mp.getXY(e - 1))) {
            vertex(part, mv, s, z, m, decimals);
          }
        }
      }
    }
    if (sr != null) {
      sr.writeJson(n.putObject("spatialReference"));
    }
    return n.toString();
  }

  private static void putNumber(ObjectNode n, String key, double v) {
    if (Double.isNaN(v)) {
      n.putNull(key);
    } else {
      n.put(key, v);
    }
  }

  private static double round(double v, int decimals) {
    if (decimals < 0) {
      return v;
    }
    double f = Math.pow(10, decimals);
    return Math.round(v * f) / f;
  }

  private static void vertex(ArrayNode arr, MultiVertexGeometry g, int i, boolean z, boolean m, int decimals) {
    ArrayNode v = arr.addArray();
    v.add(round(g.impl.getX(i), decimals));
    v.add(round(g.impl.getY(i), decimals));
    if (z) {
      v.add(g.impl.getAttribute(VertexDescription.Semantics.Z, i));
    }
    if (m) {
      double mv = g.impl.getAttribute(VertexDescription.Semantics.M, i);
      if (Double.isNaN(mv)) {
        v.addNull();
      } else {
        v.add(mv);
      }
    }
  }

  static MapGeometry read(String json) {
    try {
      return read(MAPPER.readTree(json));
    } catch (IOException e) {
      throw new GeometryException("invalid json geometry", e);
    }
  }

  /** The geometry the object holds (null when it holds none) with its spatial reference. */
  static MapGeometry read(JsonNode n) {
    if (n == null || !n.isObject()) {
      throw new GeometryException("invalid json geometry");
    }
    SpatialReference sr = SpatialReference.fromJson(n.get("spatialReference"));
    boolean hasZ = n.path("hasZ").asBoolean(false);
    boolean hasM = n.path("hasM").asBoolean(false);
    Geometry g;
    if (n.has("x")) {
      Point p = new Point();
      double x = number(n.get("x"));
      double y = number(n.get("y"));
      if (!Double.isNaN(x) && !Double.isNaN(y)) {
        p.setXY(x, y);
        if (n.hasNonNull("z")) {
          p.setZ(number(n.get("z")));
        }
        if (n.has("m")) {
          p.setM(number(n.get("m")));
        }
      }
      g = p;
    } else if (n.has("points")) {
      MultiPoint mp = new MultiPoint();
      for (JsonNode v : n.get("points")) {
        mp.add(point(v, hasZ, hasM));
      }
      g = mp;
    } else if (n.has("paths") || n.has("rings")) {
      boolean polygon = n.has("rings");
      MultiPath mp = polygon ? new Polygon() : new Polyline();
      for (JsonNode part : n.get(polygon ? "rings" : "paths")) {
        int size = part.size();
        if (polygon && size > 1 && part.get(0).equals(part.get(size - 1))) {
          size--;
        }
        for (int i = 0; i < size; i++) {
          Point p = point(part.get(i), hasZ, hasM);
          if (i == 0) {
            mp.startPath(p);
          } else {
            mp.lineTo(p);
          }
        }
      }
      g = mp;
    } else if (n.has("xmin")) {
      Envelope e = new Envelope();
      double xmin = number(n.get("xmin"));
      if (!Double.isNaN(xmin)) {
        e.setCoords(xmin, number(n.get("ymin")), number(n.get("xmax")), number(n.get("ymax")));
      }
      g = e;
    } else {
      g = null;
    }
    if (g instanceof MultiVertexGeometry) {
      if (hasZ) {
        g.addAttribute(VertexDescription.Semantics.Z);
      }
      if (hasM) {
        g.addAttribute(VertexDescription.Semantics.M);
      }
    }
    return new MapGeometry(g, sr);
  }

  private static double number(JsonNode v) {
    if (v == null || v.isNull()) {
      return Double.NaN;
    }
    if (v.isTextual()) {
      return "NaN".equals(v.asText()) ? Double.NaN : Double.parseDouble(v.asText());
    }
    return v.asDouble();
  }

  /** x, y, then z when hasZ, then m when hasM; without flags a third value is z and a fourth m. */
  private static Point point(JsonNode v, boolean hasZ, boolean hasM) {
    Point p = new Point(number(v.get(0)), number(v.get(1)));
    int i = 2;
    if ((hasZ || !hasM && v.size() > 2) && v.size() > i) {
      p.setZ(number(v.get(i++)));
    }
    if ((hasM || !hasZ && v.size() > 3) && v.size() > i) {
      p.setM(number(v.get(i)));
    }
    return p;
  }
}
