// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

/**
 * Vertices split into paths. The path stream holds the start of each path and, last, the point
 * count; the flags stream holds one byte per entry (1 for closed rings).
 */
public class MultiPathImpl extends MultiVertexGeometryImpl {
  AttributeStreamOfInt32 paths;
  AttributeStreamOfInt8 pathFlags;
  final boolean polygon;

  MultiPathImpl(boolean polygon) {
    this.polygon = polygon;
  }

  public void setPathStreamRef(AttributeStreamOfInt32 stream) {
    paths = stream;
  }

  public void setPathFlagsStreamRef(AttributeStreamOfInt8 stream) {
    pathFlags = stream;
  }

  int getPathCount() {
    return paths == null ? 0 : paths.size() - 1;
  }

  int getPathStart(int i) {
    return paths.get(i);
  }

  int getPathEnd(int i) {
    return paths.get(i + 1);
  }

  void startPath() {
    if (paths == null) {
      paths = new AttributeStreamOfInt32(1);
      paths.write(0, pointCount);
    }
    paths.add(pointCount);
    if (pathFlags != null) {
      pathFlags.resize(paths.size());
    }
  }

  @Override
  void addPoint(double x, double y) {
    if (paths == null) {
      startPath();
    }
    super.addPoint(x, y);
    paths.write(paths.size() - 1, pointCount);
  }

  @Override
  void addPoint(Point p) {
    if (paths == null) {
      startPath();
    }
    super.addPoint(p);
    paths.write(paths.size() - 1, pointCount);
  }

  @Override
  void copyTo(MultiVertexGeometryImpl dst) {
    super.copyTo(dst);
    MultiPathImpl d = (MultiPathImpl) dst;
    d.paths = paths == null ? null : paths.copy();
    d.pathFlags = null;
  }

  @Override
  void setEmpty() {
    super.setEmpty();
    paths = null;
    pathFlags = null;
  }
}
