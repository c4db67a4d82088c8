// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

/**
 * An axis-aligned rectangle; empty while xmin is NaN.
 */
public final class Envelope2D {
  public double xmin;
  public double ymin;
  public double xmax;
  public double ymax;

  public Envelope2D() {
    setEmpty();
  }

  public Envelope2D(double xmin, double ymin, double xmax, double ymax) {
    setCoords(xmin, ymin, xmax, ymax);
  }

  public void setCoords(double xmin, double ymin, double xmax, double ymax) {
    this.xmin = xmin;
    this.ymin = ymin;
    this.xmax = xmax;
    this.ymax = ymax;
    normalize();
  }

  public void setCoords(Envelope2D e) {
    xmin = e.xmin;
    ymin = e.ymin;
    xmax = e.xmax;
    ymax = e.ymax;
  }

  public void setEmpty() {
    xmin = NumberUtils.NaN();
    ymin = NumberUtils.NaN();
    xmax = NumberUtils.NaN();
    ymax = NumberUtils.NaN();
  }

  public boolean isEmpty() {
    return Double.isNaN(xmin);
  }

  public void normalize() {
    if (isEmpty()) {
      return;
    }
    double t;
    if (xmin > xmax) {
      t = xmin;
      xmin = xmax;
      xmax = t;
    }
    if (ymin > ymax) {
      t = ymin;
      ymin = ymax;
      ymax = t;
    }
  }

  public void merge(double x, double y) {
    if (Double.isNaN(x) || Double.isNaN(y)) {
      return;
    }
    if (isEmpty()) {
      xmin = xmax = x;
      ymin = ymax = y;
      return;
    }
    xmin = Math.min(xmin, x);
    xmax = Math.max(xmax, x);
    ymin = Math.min(ymin, y);
    ymax = Math.max(ymax, y);
  }

  public void merge(Envelope2D e) {
    if (e.isEmpty()) {
      return;
    }
    merge(e.xmin, e.ymin);
    merge(e.xmax, e.ymax);
  }

  /** Grows the rectangle by dx on the left and right and by dy at the bottom and top. */
  public void inflate(double dx, double dy) {
    if (isEmpty()) {
      return;
    }
    xmin -= dx;
    xmax += dx;
    ymin -= dy;
    ymax += dy;
    if (xmin > xmax || ymin > ymax) {
      setEmpty();
    }
  }

  /** Keeps the common part of both rectangles; returns false (and becomes empty) when there is none. */
  public boolean intersect(Envelope2D e) {
    if (isEmpty() || e.isEmpty()) {
      setEmpty();
      return false;
    }
    double x0 = Math.max(xmin, e.xmin);
    double y0 = Math.max(ymin, e.ymin);
    double x1 = Math.min(xmax, e.xmax);
    double y1 = Math.min(ymax, e.ymax);
    if (x0 > x1 || y0 > y1) {
      setEmpty();
      return false;
    }
    xmin = x0;
    ymin = y0;
    xmax = x1;
    ymax = y1;
    return true;
  }

  public boolean contains(double x, double y) {
    return !isEmpty() && x >= xmin && x <= xmax && y >= ymin && y <= ymax;
  }

  public double getWidth() {
    return isEmpty() ? 0 : xmax - xmin;
  }

  public double getHeight() {
    return isEmpty() ? 0 : ymax - ymin;
  }

  public Point2D getCenter() {
    return Point2D.construct(getCenterX(), getCenterY());
  }

  public Point2D getLowerLeft() {
    return Point2D.construct(xmin, ymin);
  }

  public Point2D getUpperRight() {
    return Point2D.construct(xmax, ymax);
  }

  public double getCenterX() {
    return (xmin + xmax) / 2;
  }

  public double getCenterY() {
    return (ymin + ymax) / 2;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Envelope2D)) {
      return false;
    }
    Envelope2D e = (Envelope2D) o;
    if (isEmpty() || e.isEmpty()) {
      return isEmpty() == e.isEmpty();
    }
    return xmin == e.xmin && ymin == e.ymin && xmax == e.xmax && ymax == e.ymax;
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(xmin, ymin, xmax, ymax);
  }

  @Override
  public String toString() {
    return "[" + xmin + ", " + ymin + ", " + xmax + ", " + ymax + "]";
  }
}
