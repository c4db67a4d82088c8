// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The shape record of shapefiles (and file geodatabases), little endian: a type code, then for
 * points x, y [z] [m]; for the others a bounding box, the part and point counts, the part starts,
 * the xy pairs, and the Z and M blocks (each a range followed by the values). Polygon rings are
 * written closed. The extended types (50 to 53) carry Z and M as the flags 0x80000000 and
 * 0x40000000.
 */
final class EsriShape {
  static final int NULL = 0;
  static final int POINT = 1;
  static final int POLYLINE = 3;
  static final int POLYGON = 5;
  static final int MULTIPOINT = 8;
  private static final int Z_TYPE_OFFSET = 10;
  private static final int M_TYPE_OFFSET = 20;
  private static final int HAS_Z = 0x80000000;
  private static final int HAS_M = 0x40000000;

  private EsriShape() {
  }

  static ByteBuffer write(Geometry g) {
    if (g instanceof Envelope) {
      g = Jts.fromJts(Jts.toJts(g), Geometry.Type.Polygon);
    }
    ByteBuffer b;
    if (g == null || g.isEmpty()) {
      b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
      b.putInt(NULL);
      b.flip();
      return b;
    }
    boolean z = g.hasAttribute(VertexDescription.Semantics.Z);
    boolean m = g.hasAttribute(VertexDescription.Semantics.M);
    int offset = z ? Z_TYPE_OFFSET : m ? M_TYPE_OFFSET : 0;
    if (g instanceof Point) {
      Point p = (Point) g;
      b = ByteBuffer.allocate(20 + (z ? 8 : 0) + (m ? 8 : 0)).order(ByteOrder.LITTLE_ENDIAN);
      b.putInt(POINT + offset);
      b.putDouble(p.getX());
      b.putDouble(p.getY());
      if (z) {
        b.putDouble(p.getZ());
      }
      if (m) {
        b.putDouble(p.getM());
      }
      b.flip();
      return b;
    }
    MultiVertexGeometry mv = (MultiVertexGeometry) g;
    boolean polygon = g instanceof Polygon;
    int parts = g instanceof MultiPath ? ((MultiPath) g).getPathCount() : 0;
    int[] starts = new int[parts + 1];
    int[][] index;
    // vertex indexes in writing order: rings get their first vertex again at the end when open
    int total = 0;
    index = new int[Math.max(parts, 1)][];
    if (g instanceof MultiPath) {
      MultiPath mp = (MultiPath) g;
      for (int i = 0; i < parts; i++) {
        int s = mp.getPathStart(i);
        int e = mp.getPathEnd(i);
        boolean close = polygon && e > s && !mp.getXY(s).equals(mp.getXY(e - 1));
        index[i] = new int[e - s + (close ? 1 : 0)];
        for (int k = 0; k < e - s; k++) {
          index[i][k] = s + k;
        }
        if (close) {
          index[i][e - s] = s;
        }
        starts[i] = total;
        total += index[i].length;
      }
    } else {
      total = mv.getPointCount();
      index[0] = new int[total];
      for (int k = 0; k < total; k++) {
        index[0][k] = k;
      }
    }
    int size = 4 + 32 + 4 + (parts > 0 ? 4 + 4 * parts : 0) + 16 * total + (z ? 16 + 8 * total : 0)
        + (m ? 16 + 8 * total : 0);
    b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    b.putInt((g instanceof MultiPoint ? MULTIPOINT : polygon ? POLYGON : POLYLINE) + offset);
    Envelope2D env = new Envelope2D();
    g.queryEnvelope2D(env);
    b.putDouble(env.xmin).putDouble(env.ymin).putDouble(env.xmax).putDouble(env.ymax);
    if (parts > 0) {
      b.putInt(parts);
    }
    b.putInt(total);
    for (int i = 0; i < parts; i++) {
      b.putInt(starts[i]);
    }
    for (int[] part : index) {
      for (int v : part) {
        b.putDouble(mv.impl.getX(v)).putDouble(mv.impl.getY(v));
      }
    }
    if (z) {
      writeBlock(b, mv, index, VertexDescription.Semantics.Z);
    }
    if (m) {
      writeBlock(b, mv, index, VertexDescription.Semantics.M);
    }
    b.flip();
    return b;
  }

  private static void writeBlock(ByteBuffer b, MultiVertexGeometry mv, int[][] index, int semantics) {
    double lo = Double.NaN;
    double hi = Double.NaN;
    for (int[] part : index) {
      for (int v : part) {
        double d = mv.impl.getAttribute(semantics, v);
        lo = Double.isNaN(lo) || d < lo ? d : lo;
        hi = Double.isNaN(hi) || d > hi ? d : hi;
      }
    }
    b.putDouble(lo).putDouble(hi);
    for (int[] part : index) {
      for (int v : part) {
        b.putDouble(mv.impl.getAttribute(semantics, v));
      }
    }
  }

  /** Reads the record that fills the buffer from index 0, whatever its position; the null shape gives null. */
  static Geometry read(ByteBuffer buffer) {
    ByteBuffer b = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
    int code = b.getInt(0);
    int basic = code & 0xFF;
    boolean z;
    boolean m;
    int type;
    if (basic >= 50 && basic <= 53) {
      type = new int[] {POLYLINE, POLYGON, POINT, MULTIPOINT}[basic - 50];
      z = (code & HAS_Z) != 0;
      m = (code & HAS_M) != 0;
    } else {
      int group = basic / 10;
      type = basic % 10;
      z = group == 1;
      m = group == 2;
    }
    int pos = 4;
    switch (basic == NULL ? NULL : type) {
      case NULL:
        return null;
      case POINT: {
        Point p = new Point(b.getDouble(4), b.getDouble(12));
        pos = 20;
        if (z) {
          p.setZ(b.getDouble(pos));
          pos += 8;
        }
        if ((m || z) && b.limit() >= pos + 8) {
          p.setM(b.getDouble(pos));
        }
        if (Double.isNaN(p.getX())) {
          p.setEmpty();
        }
        return p;
      }
      case MULTIPOINT:
      case POLYLINE:
      case POLYGON: {
        pos += 32;
        int parts = 0;
        if (type != MULTIPOINT) {
          parts = b.getInt(pos);
          pos += 4;
        }
        int n = b.getInt(pos);
        pos += 4;
        int[] starts = new int[parts + 1];
        for (int i = 0; i < parts; i++) {
          starts[i] = b.getInt(pos);
          pos += 4;
        }
        starts[parts] = n;
        int xy = pos;
        pos += 16 * n;
        int zAt = -1;
        int mAt = -1;
        if (z) {
          zAt = pos + 16;
          pos += 16 + 8 * n;
        }
        if ((m || z) && b.limit() >= pos + 16 + 8 * n) {
          mAt = pos + 16;
        }
        MultiVertexGeometry g = type == MULTIPOINT ? new MultiPoint() : type == POLYGON ? new Polygon() : new Polyline();
        if (zAt >= 0) {
          g.addAttribute(VertexDescription.Semantics.Z);
        }
        if (mAt >= 0) {
          g.addAttribute(VertexDescription.Semantics.M);
        }
        for (int part = 0; part < Math.max(parts, 1); part++) {
          int s = type == MULTIPOINT ? 0 : starts[part];
          int e = type == MULTIPOINT ? n : starts[part + 1];
          if (type == POLYGON && e - s > 1 && b.getDouble(xy + 16 * s) == b.getDouble(xy + 16 * (e - 1))
              && b.getDouble(xy + 16 * s + 8) == b.getDouble(xy + 16 * (e - 1) + 8)) {
            e--;
          }
          for (int i = s; i < e; i++) {
            Point p = new Point(b.getDouble(xy + 16 * i), b.getDouble(xy + 16 * i + 8));
            if (zAt >= 0) {
              p.setZ(b.getDouble(zAt + 8 * i));
            }
            if (mAt >= 0) {
              double mv = b.getDouble(mAt + 8 * i);
              // values below -1e38 mean no data
              p.setM(mv < -1e38 ? Double.NaN : mv);
            }
            if (type == MULTIPOINT) {
              ((MultiPoint) g).add(p);
            } else if (i == s) {
              ((MultiPath) g).startPath(p);
            } else {
              ((MultiPath) g).lineTo(p);
            }
          }
        }
        return g;
      }
      default:
        throw new GeometryException("unsupported shape type " + code);
    }
  }
}
