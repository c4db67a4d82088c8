// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

public class MultiPoint extends MultiVertexGeometry {
  public MultiPoint() {
    super(new MultiVertexGeometryImpl());
  }

  @Override
  public Type getType() {
    return Type.MultiPoint;
  }

  @Override
  public int getDimension() {
    return 0;
  }

  public void add(Point p) {
    impl.addPoint(p);
  }

  @Override
  public Geometry createInstance() {
    return new MultiPoint();
  }
}
