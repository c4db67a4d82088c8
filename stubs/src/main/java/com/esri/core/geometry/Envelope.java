// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

/**
 * An axis-aligned rectangle geometry.
 */
public class Envelope extends Geometry {
  private final Envelope2D env = new Envelope2D();

  public Envelope() {
  }

  public Envelope(double xmin, double ymin, double xmax, double ymax) {
    env.setCoords(xmin, ymin, xmax, ymax);
  }

  public Envelope(Envelope2D e) {
    env.setCoords(e);
    env.normalize();
  }

  @Override
  public Type getType() {
    return Type.Envelope;
  }

  @Override
  public boolean isEmpty() {
    return env.isEmpty();
  }

  @Override
  public void setEmpty() {
    env.setEmpty();
  }

  @Override
  public int getDimension() {
    return 2;
  }

  public void setCoords(double xmin, double ymin, double xmax, double ymax) {
    env.setCoords(xmin, ymin, xmax, ymax);
  }

  void setCoords(Envelope2D e) {
    env.setCoords(e);
  }

  public void setXMin(double v) {
    env.xmin = v;
  }

  public void setYMin(double v) {
    env.ymin = v;
  }

  public void setXMax(double v) {
    env.xmax = v;
  }

  public void setYMax(double v) {
    env.ymax = v;
  }

  public double getXMin() {
    return env.xmin;
  }

  public double getYMin() {
    return env.ymin;
  }

  public double getXMax() {
    return env.xmax;
  }

  public double getYMax() {
    return env.ymax;
  }

  public double getWidth() {
    return env.getWidth();
  }

  public double getHeight() {
    return env.getHeight();
  }

  public void merge(Envelope e) {
    env.merge(e.env);
  }

  @Override
  public double calculateArea2D() {
    return env.getWidth() * env.getHeight();
  }

  @Override
  public double calculateLength2D() {
    return 2 * (env.getWidth() + env.getHeight());
  }

  @Override
  public void queryEnvelope2D(Envelope2D e) {
    e.setCoords(env);
  }

  @Override
  public boolean hasAttribute(int semantics) {
    return semantics == VertexDescription.Semantics.POSITION;
  }

  /**
   * Adding or dropping an attribute does nothing in this stub, so hasAttribute reports only
   * POSITION and an Envelope here never holds Z or M values, unlike the library's Envelope, which
   * takes on Z and M through addAttribute.
   */
  @Override
  public void addAttribute(int semantics) {
  }

  @Override
  public void dropAttribute(int semantics) {
  }

  @Override
  public Geometry createInstance() {
    return new Envelope();
  }

  @Override
  void copyTo(Geometry dst) {
    ((Envelope) dst).env.setCoords(env);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Envelope && env.equals(((Envelope) o).env);
  }

  @Override
  public int hashCode() {
    return env.hashCode();
  }
}
