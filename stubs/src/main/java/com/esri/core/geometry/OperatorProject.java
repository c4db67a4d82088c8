// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

/**
 * Projects geometries vertex by vertex. Vertices that cannot be projected are left out, as are the
 * paths and rings left too short by that; a point that cannot be projected becomes empty.
 */
public class OperatorProject extends Operator {

  OperatorProject() {
  }

  public static OperatorProject local() {
    return (OperatorProject) OperatorFactoryLocal.getInstance().getOperator(Type.Project);
  }

  @Override
  public Type getType() {
    return Type.Project;
  }

  /**
   * The progress tracker is ignored in this stub, whereas in the library a tracker lets the caller
   * follow progress and cancel a long operation.
   */
  public Geometry execute(Geometry geometry, ProjectionTransformation transform, ProgressTracker progressTracker) {
    if (geometry == null || transform.isIdentity() || geometry.isEmpty()) {
      return geometry == null ? null : geometry.copy();
    }
    double[] xy = new double[2];
    if (geometry instanceof Point) {
      Point p = (Point) geometry.copy();
      xy[0] = p.getX();
      xy[1] = p.getY();
      if (transform.transform(xy)) {
        p.setXY(xy[0], xy[1]);
      } else {
        p.setEmpty();
      }
      return p;
    }
    if (geometry instanceof Envelope) {
      Envelope e = (Envelope) geometry;
      Envelope2D out = new Envelope2D();
      int n = 64;
      for (int i = 0; i <= n; i++) {
        double fx = e.getXMin() + e.getWidth() * i / n;
        double fy = e.getYMin() + e.getHeight() * i / n;
        double[][] pts = {{fx, e.getYMin()}, {fx, e.getYMax()}, {e.getXMin(), fy}, {e.getXMax(), fy}};
        for (double[] p : pts) {
          if (transform.transform(p)) {
            out.merge(p[0], p[1]);
          }
        }
      }
      return new Envelope(out);
    }
    MultiVertexGeometry src = (MultiVertexGeometry) geometry;
    MultiVertexGeometry dst = (MultiVertexGeometry) src.createInstance();
    if (src instanceof MultiPath) {
      MultiPath mp = (MultiPath) src;
      int minSize = src instanceof Polygon ? 3 : 2;
      for (int path = 0; path < mp.getPathCount(); path++) {
        MultiPath part = (MultiPath) src.createInstance();
        for (int i = mp.getPathStart(path); i < mp.getPathEnd(path); i++) {
          Point p = projected(src, i, transform, xy);
          if (p != null) {
            if (part.isEmpty()) {
              part.startPath(p);
            } else {
              part.lineTo(p);
            }
          }
        }
        if (part.getPointCount() >= minSize || part.getPointCount() == mp.getPathSize(path) && part.getPointCount() > 0) {
          ((MultiPath) dst).addPath(part, 0, true);
        }
      }
    } else {
      for (int i = 0; i < src.getPointCount(); i++) {
        Point p = projected(src, i, transform, xy);
        if (p != null) {
          ((MultiPoint) dst).add(p);
        }
      }
    }
    return dst;
  }

  private static Point projected(MultiVertexGeometry src, int i, ProjectionTransformation transform, double[] xy) {
    Point p = src.getPoint(i);
    xy[0] = p.getX();
    xy[1] = p.getY();
    if (!transform.transform(xy)) {
      return null;
    }
    p.setXY(xy[0], xy[1]);
    return p;
  }

  /**
   * Moves each part (or each point) by whole world widths so that its center lies within the
   * spatial reference's 360 degree range of x.
   */
  public Geometry foldInto360Range(Geometry geometry, SpatialReference spatialReference) {
    if (geometry == null || geometry.isEmpty() || !spatialReference.isPannable()) {
      return geometry;
    }
    Envelope2D world = spatialReference.getPannableExtent();
    double w = world.getWidth();
    Geometry out = geometry.copy();
    Envelope2D env = new Envelope2D();
    if (out instanceof Point) {
      Point p = (Point) out;
      p.setX(p.getX() - w * Math.floor((p.getX() - world.xmin) / w));
      return out;
    }
    if (out instanceof Envelope) {
      out.queryEnvelope2D(env);
      double shift = w * Math.floor((env.getCenterX() - world.xmin) / w);
      return new Envelope(env.xmin - shift, env.ymin, env.xmax - shift, env.ymax);
    }
    MultiVertexGeometry mv = (MultiVertexGeometry) out;
    int parts = out instanceof MultiPath ? ((MultiPath) out).getPathCount() : mv.getPointCount();
    for (int part = 0; part < parts; part++) {
      int s = out instanceof MultiPath ? ((MultiPath) out).getPathStart(part) : part;
      int e = out instanceof MultiPath ? ((MultiPath) out).getPathEnd(part) : part + 1;
      env.setEmpty();
      for (int i = s; i < e; i++) {
        env.merge(mv.impl.getX(i), mv.impl.getY(i));
      }
      double shift = w * Math.floor((env.getCenterX() - world.xmin) / w);
      if (shift != 0) {
        for (int i = s; i < e; i++) {
          mv.impl.setXY(i, mv.impl.getX(i) - shift, mv.impl.getY(i));
        }
      }
    }
    return out;
  }
}
