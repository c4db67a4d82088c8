// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

public abstract class MultiVertexGeometry extends Geometry {
  final MultiVertexGeometryImpl impl;

  MultiVertexGeometry(MultiVertexGeometryImpl impl) {
    this.impl = impl;
  }

  public Object _getImpl() {
    return impl;
  }

  public int getPointCount() {
    return impl.getPointCount();
  }

  public Point2D getXY(int index) {
    return Point2D.construct(impl.getX(index), impl.getY(index));
  }

  /**
   * Only Z and M are copied onto the point here, whereas the library's getPoint gives the point
   * the geometry's whole vertex description, including attributes such as ID.
   */
  public Point getPoint(int index) {
    Point p = new Point(impl.getX(index), impl.getY(index));
    if (impl.hasAttribute(VertexDescription.Semantics.Z)) {
      p.setZ(impl.getAttribute(VertexDescription.Semantics.Z, index));
    }
    if (impl.hasAttribute(VertexDescription.Semantics.M)) {
      p.setM(impl.getAttribute(VertexDescription.Semantics.M, index));
    }
    return p;
  }

  public Point2D[] getCoordinates2D() {
    Point2D[] out = new Point2D[getPointCount()];
    for (int i = 0; i < out.length; i++) {
      out[i] = getXY(i);
    }
    return out;
  }

  @Override
  public boolean isEmpty() {
    return impl.getPointCount() == 0;
  }

  @Override
  public void setEmpty() {
    impl.setEmpty();
  }

  @Override
  public void queryEnvelope2D(Envelope2D env) {
    impl.queryEnvelope2D(env);
  }

  @Override
  public boolean hasAttribute(int semantics) {
    return impl.hasAttribute(semantics);
  }

  @Override
  public void addAttribute(int semantics) {
    impl.addAttribute(semantics);
  }

  @Override
  public void dropAttribute(int semantics) {
    impl.dropAttribute(semantics);
  }

  @Override
  void copyTo(Geometry dst) {
    impl.copyTo(((MultiVertexGeometry) dst).impl);
  }
}
