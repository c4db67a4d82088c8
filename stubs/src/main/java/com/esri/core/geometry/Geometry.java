// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

/**
 * Base of the geometries. Vertices are held by the subclasses; topology is handed to JTS.
 */
public abstract class Geometry {

  public enum Type {
    Unknown(0), Point(33), Line(322), Envelope(197), MultiPoint(550), Polyline(1607), Polygon(1736);

    private final int value;

    Type(int value) {
      this.value = value;
    }

    public int value() {
      return value;
    }
  }

  public abstract Type getType();

  public abstract boolean isEmpty();

  public abstract void setEmpty();

  /** 0 for points, 1 for lines, 2 for areas. */
  public abstract int getDimension();

  public abstract void queryEnvelope2D(Envelope2D env);

  public abstract Geometry createInstance();

  abstract void copyTo(Geometry dst);

  public abstract boolean hasAttribute(int semantics);

  public abstract void addAttribute(int semantics);

  public abstract void dropAttribute(int semantics);

  public void queryEnvelope(Envelope env) {
    Envelope2D e = new Envelope2D();
    queryEnvelope2D(e);
    env.setCoords(e);
  }

  public void queryLooseEnvelope2D(Envelope2D env) {
    queryEnvelope2D(env);
  }

  public Geometry copy() {
    Geometry g = createInstance();
    copyTo(g);
    return g;
  }

  public double calculateArea2D() {
    return 0;
  }

  public double calculateLength2D() {
    return 0;
  }

  public boolean hasZ() {
    return hasAttribute(VertexDescription.Semantics.Z);
  }

  public boolean hasM() {
    return hasAttribute(VertexDescription.Semantics.M);
  }

  @Override
  public String toString() {
    return GeometryEngine.geometryToJson(null, this);
  }
}
