// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

public class Polyline extends MultiPath {
  public Polyline() {
    super(false);
  }

  @Override
  public Type getType() {
    return Type.Polyline;
  }

  @Override
  public int getDimension() {
    return 1;
  }

  @Override
  public Geometry createInstance() {
    return new Polyline();
  }
}
