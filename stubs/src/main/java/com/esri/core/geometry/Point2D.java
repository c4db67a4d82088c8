// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

public final class Point2D {
  public double x;
  public double y;

  public Point2D() {
  }

  public Point2D(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public static Point2D construct(double x, double y) {
    return new Point2D(x, y);
  }

  /** x for ordinate 0, y for 1. */
  public double get(int ordinate) {
    return ordinate == 0 ? x : y;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Point2D)) {
      return false;
    }
    Point2D p = (Point2D) o;
    return x == p.x && y == p.y;
  }

  @Override
  public int hashCode() {
    return Double.hashCode(x) * 31 + Double.hashCode(y);
  }

  @Override
  public String toString() {
    return "(" + x + " , " + y + ")";
  }
}
