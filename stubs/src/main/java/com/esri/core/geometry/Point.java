// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

/**
 * A single vertex with optional Z and M; empty while x is NaN.
 */
public class Point extends Geometry {
  private double x = Double.NaN;
  private double y = Double.NaN;
  private double z;
  private double m = Double.NaN;
  private boolean hasZ;
  private boolean hasM;

  public Point() {
  }

  public Point(double x, double y) {
    setXY(x, y);
  }

  public Point(Point2D pt) {
    setXY(pt.x, pt.y);
  }

  public Point(double x, double y, double z) {
    setXY(x, y);
    setZ(z);
  }

  @Override
  public Type getType() {
    return Type.Point;
  }

  @Override
  public boolean isEmpty() {
    return Double.isNaN(x) || Double.isNaN(y);
  }

  @Override
  public void setEmpty() {
    x = Double.NaN;
    y = Double.NaN;
  }

  @Override
  public int getDimension() {
    return 0;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public void setX(double x) {
    this.x = x;
  }

  public void setXY(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getZ() {
    return z;
  }

  public void setZ(double z) {
    addAttribute(VertexDescription.Semantics.Z);
    this.z = z;
  }

  public double getM() {
    return m;
  }

  public void setM(double m) {
    addAttribute(VertexDescription.Semantics.M);
    this.m = m;
  }

  public void setAttribute(int semantics, int ordinate, double value) {
    switch (semantics) {
      case VertexDescription.Semantics.POSITION:
        // Any ordinate other than 0 writes y here, and Z and M ignore it, whereas the library's
        // Point throws IndexOutOfBoundsException for an ordinate past the attribute's component
        // count.
        if (ordinate == 0) {
          x = value;
        } else {
          y = value;
        }
        break;
      case VertexDescription.Semantics.Z:
        setZ(value);
        break;
      case VertexDescription.Semantics.M:
        setM(value);
        break;
      default:
        throw new GeometryException("unsupported attribute " + semantics);
    }
  }

  @Override
  public boolean hasAttribute(int semantics) {
    return semantics == VertexDescription.Semantics.POSITION
        || (semantics == VertexDescription.Semantics.Z && hasZ)
        || (semantics == VertexDescription.Semantics.M && hasM);
  }

  @Override
  public void addAttribute(int semantics) {
    if (semantics == VertexDescription.Semantics.Z && !hasZ) {
      hasZ = true;
      z = VertexDescription.getDefaultValue(semantics);
    } else if (semantics == VertexDescription.Semantics.M && !hasM) {
      hasM = true;
      m = VertexDescription.getDefaultValue(semantics);
    }
  }

  @Override
  public void dropAttribute(int semantics) {
    if (semantics == VertexDescription.Semantics.Z) {
      hasZ = false;
      z = 0;
    } else if (semantics == VertexDescription.Semantics.M) {
      hasM = false;
      m = Double.NaN;
    }
  }

  @Override
  public void queryEnvelope2D(Envelope2D env) {
    env.setEmpty();
    env.merge(x, y);
  }

  @Override
  public Geometry createInstance() {
    return new Point();
  }

  @Override
  void copyTo(Geometry dst) {
    Point p = (Point) dst;
    p.x = x;
    p.y = y;
    p.z = z;
    p.m = m;
    p.hasZ = hasZ;
    p.hasM = hasM;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Point)) {
      return false;
    }
    Point p = (Point) o;
    if (isEmpty() || p.isEmpty()) {
      return isEmpty() == p.isEmpty();
    }
    return x == p.x && y == p.y && hasZ == p.hasZ && (!hasZ || z == p.z) && hasM == p.hasM
        && (!hasM || Double.compare(m, p.m) == 0);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(x, y);
  }
}
