// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

/**
 * Rings; outer rings run clockwise and holes counterclockwise (y up).
 */
public class Polygon extends MultiPath {
  public Polygon() {
    super(true);
  }

  @Override
  public Type getType() {
    return Type.Polygon;
  }

  @Override
  public int getDimension() {
    return 2;
  }

  /** Signed area of one ring: positive for a clockwise ring, negative for a counterclockwise one. */
  public double calculateRingArea2D(int pathIndex) {
    int s = getPathStart(pathIndex);
    int e = getPathEnd(pathIndex);
    double sum = 0;
    for (int i = s; i < e; i++) {
      int j = i + 1 < e ? i + 1 : s;
      sum += impl.getX(i) * impl.getY(j) - impl.getX(j) * impl.getY(i);
    }
    return -sum / 2;
  }

  @Override
  public double calculateArea2D() {
    double a = 0;
    for (int i = 0; i < getPathCount(); i++) {
      a += calculateRingArea2D(i);
    }
    return a;
  }

  public int getExteriorRingCount() {
    int n = 0;
    for (int i = 0; i < getPathCount(); i++) {
      if (calculateRingArea2D(i) > 0) {
        n++;
      }
    }
    return n;
  }

  @Override
  public Geometry createInstance() {
    return new Polygon();
  }
}
