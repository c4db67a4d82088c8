// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * A transformation of coordinates from one spatial reference to another, done by proj4j.
 */
public final class ProjectionTransformation {
  private static final CoordinateTransformFactory FACTORY = new CoordinateTransformFactory();

  private final SpatialReference from;
  private final SpatialReference to;
  private CoordinateTransform transform;
  private Envelope2D fromWorld;
  private Envelope2D toWorld;

  private ProjectionTransformation(SpatialReference from, SpatialReference to) {
    if (from == null || to == null) {
      throw new IllegalArgumentException("spatial reference is null");
    }
    this.from = from;
    this.to = to;
  }

  public static ProjectionTransformation create(SpatialReference from, SpatialReference to) {
    return new ProjectionTransformation(from, to);
  }

  /** The area of interest only narrows the choice of datum transformation, which proj4j makes itself. */
  public static ProjectionTransformation create(SpatialReference from, SpatialReference to, Geometry areaOfInterest) {
    return new ProjectionTransformation(from, to);
  }

  boolean isIdentity() {
    return from.equals(to);
  }

  /**
   * Transforms x,y in place; returns false when the point cannot be transformed. An x that lies
   * whole world widths outside a wrapping (pannable) input system is projected from inside it and
   * moved as many world widths in the output when that wraps too.
   */
  synchronized boolean transform(double[] xy) {
    if (transform == null) {
      transform = FACTORY.createTransform(from.crs(), to.crs());
      fromWorld = from.isPannable() ? from.getPannableExtent() : null;
      toWorld = to.isPannable() ? to.getPannableExtent() : null;
    }
    double turns = 0;
    if (fromWorld != null && (xy[0] < fromWorld.xmin || xy[0] > fromWorld.xmax)) {
      turns = Math.floor((xy[0] - fromWorld.xmin) / fromWorld.getWidth());
    }
    try {
      ProjCoordinate out = transform.transform(new ProjCoordinate(xy[0] - turns * (fromWorld == null ? 0 : fromWorld.getWidth()), xy[1]),
          new ProjCoordinate());
      if (turns != 0 && toWorld != null) {
        out.x += turns * toWorld.getWidth();
      }
      if (Double.isNaN(out.x) || Double.isNaN(out.y) || Double.isInfinite(out.x) || Double.isInfinite(out.y)) {
        return false;
      }
      xy[0] = out.x;
      xy[1] = out.y;
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }
}
