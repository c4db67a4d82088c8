// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

/**
 * Holds the vertices of a multipoint, polyline or polygon: xy pairs and optional Z and M streams.
 */
public class MultiVertexGeometryImpl {
  int pointCount;
  final AttributeStreamOfDbl[] streams = new AttributeStreamOfDbl[3];

  /** Sets the number of points; existing streams follow. */
  public void _resizeImpl(int newPointCount) {
    pointCount = newPointCount;
    for (int s = 0; s < streams.length; s++) {
      if (s == VertexDescription.Semantics.POSITION || streams[s] != null) {
        resizeStream(s, newPointCount);
      }
    }
  }

  private void resizeStream(int semantics, int points) {
    if (streams[semantics] == null) {
      streams[semantics] = new AttributeStreamOfDbl(0);
    }
    AttributeStreamOfDbl s = streams[semantics];
    int old = s.size();
    int n = points * VertexDescription.getComponentCount(semantics);
    s.resize(n);
    double dv = VertexDescription.getDefaultValue(semantics);
    for (int i = old; i < n; i++) {
      s.write(i, dv);
    }
  }

  /** Takes the stream as the attribute's values; a position stream sets the point count. */
  public void setAttributeStreamRef(int semantics, AttributeStreamBase stream) {
    // Only position, Z and M (indexes 0 to 2) have streams in this stub, so any other semantics,
    // such as ID, throws here, whereas the library accepts it.
    if (semantics < 0 || semantics >= streams.length) {
      throw new GeometryException("unsupported attribute " + semantics);
    }
    streams[semantics] = (AttributeStreamOfDbl) stream;
    if (semantics == VertexDescription.Semantics.POSITION) {
      pointCount = stream == null ? 0 : stream.size() / 2;
    }
  }

  public int getPointCount() {
    return pointCount;
  }

  double getX(int i) {
    return streams[0].read(2 * i);
  }

  double getY(int i) {
    return streams[0].read(2 * i + 1);
  }

  double getAttribute(int semantics, int i) {
    AttributeStreamOfDbl s = streams[semantics];
    return s == null ? VertexDescription.getDefaultValue(semantics) : s.read(i);
  }

  void setXY(int i, double x, double y) {
    streams[0].write(2 * i, x);
    streams[0].write(2 * i + 1, y);
  }

  void addPoint(double x, double y) {
    _resizeImpl(pointCount + 1);
    setXY(pointCount - 1, x, y);
  }

  void addPoint(Point p) {
    if (p.hasZ()) {
      addAttribute(VertexDescription.Semantics.Z);
    }
    if (p.hasM()) {
      addAttribute(VertexDescription.Semantics.M);
    }
    addPoint(p.getX(), p.getY());
    if (p.hasZ()) {
      streams[1].write(pointCount - 1, p.getZ());
    }
    if (p.hasM()) {
      streams[2].write(pointCount - 1, p.getM());
    }
  }

  boolean hasAttribute(int semantics) {
    return semantics == VertexDescription.Semantics.POSITION || (semantics < streams.length && streams[semantics] != null);
  }

  void addAttribute(int semantics) {
    // Semantics past M are ignored without error in this stub, so hasAttribute stays false for
    // them; the library adds an ID or other attribute.
    if (semantics > 0 && semantics < streams.length && streams[semantics] == null) {
      resizeStream(semantics, pointCount);
    }
  }

  void dropAttribute(int semantics) {
    if (semantics > 0 && semantics < streams.length) {
      streams[semantics] = null;
    }
  }

  void queryEnvelope2D(Envelope2D env) {
    env.setEmpty();
    for (int i = 0; i < pointCount; i++) {
      env.merge(getX(i), getY(i));
    }
  }

  void copyTo(MultiVertexGeometryImpl dst) {
    dst.pointCount = pointCount;
    for (int s = 0; s < streams.length; s++) {
      dst.streams[s] = streams[s] == null ? null : streams[s].copy();
    }
  }

  void setEmpty() {
    pointCount = 0;
    streams[0] = null;
  }
}
