// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts between these geometries and JTS geometries, which do the topological work.
 */
final class Jts {
  static final GeometryFactory FACTORY = new GeometryFactory();

  private Jts() {
  }

  static org.locationtech.jts.geom.Geometry toJts(Geometry g) {
    if (g instanceof Point) {
      Point p = (Point) g;
      return p.isEmpty() ? FACTORY.createPoint() : FACTORY.createPoint(coord(p.getX(), p.getY(), p.hasZ() ? p.getZ() : Double.NaN));
    }
    if (g instanceof Envelope) {
      Envelope e = (Envelope) g;
      if (e.isEmpty()) {
        return FACTORY.createPolygon();
      }
      return FACTORY.toGeometry(new org.locationtech.jts.geom.Envelope(e.getXMin(), e.getXMax(), e.getYMin(), e.getYMax()));
    }
    if (g instanceof MultiPoint) {
      return FACTORY.createMultiPointFromCoords(coords((MultiVertexGeometry) g, 0, g.isEmpty() ? 0 : ((MultiPoint) g).getPointCount(), false));
    }
    if (g instanceof Polyline) {
      Polyline pl = (Polyline) g;
      List<LineString> lines = new ArrayList<>();
      for (int i = 0; i < pl.getPathCount(); i++) {
        Coordinate[] c = coords(pl, pl.getPathStart(i), pl.getPathEnd(i), false);
        if (c.length == 1) {
          c = new Coordinate[] {c[0], c[0].copy()};
        }
        if (c.length > 0) {
          lines.add(FACTORY.createLineString(c));
        }
      }
      return lines.size() == 1 ? lines.get(0) : FACTORY.createMultiLineString(lines.toArray(new LineString[0]));
    }
    if (g instanceof Polygon) {
      return polygonToJts((Polygon) g);
    }
    throw new GeometryException("unsupported geometry " + g);
  }

  private static Coordinate coord(double x, double y, double z) {
    return Double.isNaN(z) ? new Coordinate(x, y) : new Coordinate(x, y, z);
  }

  private static Coordinate[] coords(MultiVertexGeometry g, int from, int to, boolean close) {
    boolean z = g.hasAttribute(VertexDescription.Semantics.Z);
    List<Coordinate> out = new ArrayList<>(to - from + 1);
    for (int i = from; i < to; i++) {
      // Only Z is carried into the JTS coordinate, and fromJts sets only Z on the way back, so M
      // values are lost in any stub operator that goes through this conversion; the library's own
      // operators keep vertex attributes such as M.
      out.add(coord(g.impl.getX(i), g.impl.getY(i), z ? g.impl.getAttribute(VertexDescription.Semantics.Z, i) : Double.NaN));
    }
    if (close && !out.isEmpty() && !out.get(0).equals2D(out.get(out.size() - 1))) {
      out.add(out.get(0).copy());
    }
    return out.toArray(new Coordinate[0]);
  }

  /**
   * Clockwise rings are shells, counterclockwise rings are holes of the smallest shell that holds
   * them; a hole that no shell holds becomes a shell. Rings without area are left out.
   */
  private static org.locationtech.jts.geom.Geometry polygonToJts(Polygon pg) {
    List<LinearRing> shells = new ArrayList<>();
    List<LinearRing> holes = new ArrayList<>();
    for (int i = 0; i < pg.getPathCount(); i++) {
      Coordinate[] c = coords(pg, pg.getPathStart(i), pg.getPathEnd(i), true);
      if (c.length < 4) {
        continue;
      }
      LinearRing ring = FACTORY.createLinearRing(c);
      if (Orientation.isCCW(c)) {
        holes.add(ring);
      } else {
        shells.add(ring);
      }
    }
    if (shells.isEmpty()) {
      shells.addAll(holes);
      holes.clear();
    }
    List<List<LinearRing>> holesOf = new ArrayList<>();
    for (int i = 0; i < shells.size(); i++) {
      holesOf.add(new ArrayList<>());
    }
    for (LinearRing hole : holes) {
      int best = -1;
      double bestArea = Double.MAX_VALUE;
      for (int i = 0; i < shells.size(); i++) {
        LinearRing shell = shells.get(i);
        if (shell.getEnvelopeInternal().covers(hole.getEnvelopeInternal())
            && PointLocation.isInRing(interiorVertex(hole, shell), shell.getCoordinates())) {
          double a = shell.getEnvelopeInternal().getArea();
          if (a < bestArea) {
            bestArea = a;
            best = i;
          }
        }
      }
      if (best >= 0) {
        holesOf.get(best).add(hole);
      } else {
        shells.add(hole);
        holesOf.add(new ArrayList<>());
      }
    }
    List<org.locationtech.jts.geom.Polygon> polys = new ArrayList<>();
    for (int i = 0; i < shells.size(); i++) {
      polys.add(FACTORY.createPolygon(shells.get(i), holesOf.get(i).toArray(new LinearRing[0])));
    }
    if (polys.isEmpty()) {
      return FACTORY.createPolygon();
    }
    return polys.size() == 1 ? polys.get(0) : FACTORY.createMultiPolygon(polys.toArray(new org.locationtech.jts.geom.Polygon[0]));
  }

  /** A vertex of the hole that is not on the shell's boundary, or its first vertex. */
  private static Coordinate interiorVertex(LinearRing hole, LinearRing shell) {
    Coordinate[] sc = shell.getCoordinates();
    for (Coordinate c : hole.getCoordinates()) {
      if (!PointLocation.isOnLine(c, sc)) {
        return c;
      }
    }
    return hole.getCoordinateN(0);
  }

  /** Converts back; the wanted type (or, when Unknown, the highest dimension found) decides the result's type. */
  static Geometry fromJts(org.locationtech.jts.geom.Geometry j, Geometry.Type want) {
    if (want == null || want == Geometry.Type.Unknown || want == Geometry.Type.Line) {
      want = typeOf(j);
    }
    switch (want) {
      case Point: {
        if (j.getDimension() == 0 && j.getNumPoints() == 1) {
          Coordinate c = j.getCoordinate();
          Point p = new Point(c.getX(), c.getY());
          if (!Double.isNaN(c.getZ())) {
            p.setZ(c.getZ());
          }
          return p;
        }
        return j.isEmpty() ? new Point() : fromJts(j, Geometry.Type.MultiPoint);
      }
      case MultiPoint: {
        MultiPoint mp = new MultiPoint();
        for (int i = 0; i < j.getNumGeometries(); i++) {
          org.locationtech.jts.geom.Geometry part = j.getGeometryN(i);
          if (part.getDimension() == 0 && !part.isEmpty()) {
            addVertex(mp, part.getCoordinate(), false);
          }
        }
        return mp;
      }
      case Polyline: {
        Polyline pl = new Polyline();
        for (int i = 0; i < j.getNumGeometries(); i++) {
          org.locationtech.jts.geom.Geometry part = j.getGeometryN(i);
          if (part instanceof LineString && !part.isEmpty()) {
            addPath(pl, part.getCoordinates(), false);
          }
        }
        return pl;
      }
      case Envelope: {
        Envelope e = new Envelope();
        if (!j.isEmpty()) {
          org.locationtech.jts.geom.Envelope je = j.getEnvelopeInternal();
          e.setCoords(je.getMinX(), je.getMinY(), je.getMaxX(), je.getMaxY());
        }
        return e;
      }
      default: {
        Polygon pg = new Polygon();
        for (int i = 0; i < j.getNumGeometries(); i++) {
          org.locationtech.jts.geom.Geometry part = j.getGeometryN(i);
          if (part instanceof org.locationtech.jts.geom.Polygon && !part.isEmpty()) {
            org.locationtech.jts.geom.Polygon p = (org.locationtech.jts.geom.Polygon) part;
            addRing(pg, p.getExteriorRing().getCoordinates(), true);
            for (int h = 0; h < p.getNumInteriorRing(); h++) {
              addRing(pg, p.getInteriorRingN(h).getCoordinates(), false);
            }
          }
        }
        return pg;
      }
    }
  }

  static Geometry.Type typeOf(org.locationtech.jts.geom.Geometry j) {
    if (j instanceof org.locationtech.jts.geom.Point) {
      return Geometry.Type.Point;
    }
    switch (j.getDimension()) {
      case 0:
        return Geometry.Type.MultiPoint;
      case 1:
        return Geometry.Type.Polyline;
      case 2:
        return Geometry.Type.Polygon;
      default:
        // an empty collection
        return j instanceof org.locationtech.jts.geom.MultiPoint ? Geometry.Type.MultiPoint
            : j instanceof org.locationtech.jts.geom.Lineal ? Geometry.Type.Polyline : Geometry.Type.Polygon;
    }
  }

  private static void addVertex(MultiVertexGeometry g, Coordinate c, boolean start) {
    Point p = new Point(c.getX(), c.getY());
    if (!Double.isNaN(c.getZ())) {
      p.setZ(c.getZ());
    }
    if (start) {
      ((MultiPath) g).startPath(p);
    } else {
      g.impl.addPoint(p);
    }
  }

  private static void addPath(MultiPath mp, Coordinate[] c, boolean dropLast) {
    int n = dropLast ? c.length - 1 : c.length;
    for (int i = 0; i < n; i++) {
      addVertex(mp, c[i], i == 0);
    }
  }

  /** Adds a ring clockwise when it is a shell, counterclockwise when it is a hole, without the closing vertex. */
  private static void addRing(Polygon pg, Coordinate[] c, boolean shell) {
    if (c.length < 4) {
      return;
    }
    boolean ccw = Orientation.isCCW(c);
    if (ccw == shell) {
      c = c.clone();
      for (int a = 0, b = c.length - 1; a < b; a++, b--) {
        Coordinate t = c[a];
        c[a] = c[b];
        c[b] = t;
      }
    }
    addPath(pg, c, true);
  }
}
