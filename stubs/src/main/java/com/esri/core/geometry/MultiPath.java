// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

/**
 * Base of polylines and polygons: vertices grouped into paths. Polygon rings are kept without a
 * repeated closing vertex once imported; a ring given with one is accepted as is.
 */
public abstract class MultiPath extends MultiVertexGeometry {
  MultiPath(boolean polygon) {
    super(new MultiPathImpl(polygon));
  }

  MultiPathImpl pathImpl() {
    return (MultiPathImpl) impl;
  }

  public int getPathCount() {
    return pathImpl().getPathCount();
  }

  public int getPathStart(int pathIndex) {
    return pathImpl().getPathStart(pathIndex);
  }

  public int getPathEnd(int pathIndex) {
    return pathImpl().getPathEnd(pathIndex);
  }

  public int getPathSize(int pathIndex) {
    return getPathEnd(pathIndex) - getPathStart(pathIndex);
  }

  public void startPath(double x, double y) {
    pathImpl().startPath();
    impl.addPoint(x, y);
  }

  public void startPath(Point p) {
    pathImpl().startPath();
    impl.addPoint(p);
  }

  public void startPath(Point2D p) {
    startPath(p.x, p.y);
  }

  public void lineTo(double x, double y) {
    impl.addPoint(x, y);
  }

  public void lineTo(Point p) {
    impl.addPoint(p);
  }

  public void lineTo(Point2D p) {
    lineTo(p.x, p.y);
  }

  /** Appends the given path of src, reversed when forward is false. */
  public void addPath(MultiPath src, int pathIndex, boolean forward) {
    int s = src.getPathStart(pathIndex);
    int e = src.getPathEnd(pathIndex);
    pathImpl().startPath();
    for (int i = 0; i < e - s; i++) {
      impl.addPoint(src.getPoint(forward ? s + i : e - 1 - i));
    }
  }

  public void removePath(int pathIndex) {
    MultiPathImpl p = pathImpl();
    int s = p.getPathStart(pathIndex);
    int e = p.getPathEnd(pathIndex);
    int n = e - s;
    int count = impl.pointCount;
    for (int sem = 0; sem < impl.streams.length; sem++) {
      AttributeStreamOfDbl st = impl.streams[sem];
      if (st == null) {
        continue;
      }
      int c = VertexDescription.getComponentCount(sem);
      for (int i = e * c; i < count * c; i++) {
        st.write(i - n * c, st.read(i));
      }
      st.resize((count - n) * c);
    }
    impl.pointCount = count - n;
    int pc = p.paths.size();
    AttributeStreamOfInt32 np = new AttributeStreamOfInt32(0);
    for (int i = 0; i < pc; i++) {
      if (i == pathIndex) {
        continue;
      }
      int v = p.paths.get(i);
      np.add(i > pathIndex ? v - n : v);
    }
    p.paths = np.size() <= 1 ? null : np;
    // Every remaining path loses its flags here, so a closed path comes out unmarked afterwards;
    // the library's removePath drops only the removed path's flag and keeps the others.
    p.pathFlags = null;
  }

  public void reversePath(int pathIndex) {
    int s = getPathStart(pathIndex);
    int e = getPathEnd(pathIndex) - 1;
    // a ring keeps its start vertex; a polyline path is reversed end to end
    if (pathImpl().polygon) {
      s++;
    }
    for (; s < e; s++, e--) {
      for (int sem = 0; sem < impl.streams.length; sem++) {
        AttributeStreamOfDbl st = impl.streams[sem];
        if (st == null) {
          continue;
        }
        int c = VertexDescription.getComponentCount(sem);
        for (int k = 0; k < c; k++) {
          double t = st.read(s * c + k);
          st.write(s * c + k, st.read(e * c + k));
          st.write(e * c + k, t);
        }
      }
    }
  }

  public void reverseAllPaths() {
    for (int i = 0; i < getPathCount(); i++) {
      reversePath(i);
    }
  }

  @Override
  public double calculateLength2D() {
    double len = 0;
    for (int p = 0; p < getPathCount(); p++) {
      int s = getPathStart(p);
      int e = getPathEnd(p);
      for (int i = s + 1; i < e; i++) {
        len += Math.hypot(impl.getX(i) - impl.getX(i - 1), impl.getY(i) - impl.getY(i - 1));
      }
      if (pathImpl().polygon && e - s > 1) {
        len += Math.hypot(impl.getX(s) - impl.getX(e - 1), impl.getY(s) - impl.getY(e - 1));
      }
    }
    return len;
  }
}
