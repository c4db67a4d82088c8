package com.esri.core.geometry;

/**
 * Rules of the SDE shape encoding shared by its decoders.
 */
final class SDEShapeUtilsInsights {
  private static final int POINT_MASK = 0x01;
  private static final int LINE_MASK = 0x02;
  private static final int SIMPLE_LINE_MASK = 0x04;
  private static final int AREA_MASK = 0x08;
  private static final int MULTIPART_MASK = 0x100;

  private SDEShapeUtilsInsights() {
  }

  /**
   * The Geometry.Type value for an SDE entity type: 0x08 area gives a polygon, 0x02 or 0x04 line a
   * polyline, 0x01 point a point, or a multipoint with the multipart bit 0x100. Anything else
   * gives 0.
   */
  static int getEsriGeometryTypeFromSDEEntityType(int entityType) {
    if ((entityType & AREA_MASK) != 0) {
      return Geometry.Type.Polygon.value();
    }
    if ((entityType & (LINE_MASK | SIMPLE_LINE_MASK)) != 0) {
      return Geometry.Type.Polyline.value();
    }
    if ((entityType & POINT_MASK) != 0) {
      return (entityType & MULTIPART_MASK) != 0 ? Geometry.Type.MultiPoint.value() : Geometry.Type.Point.value();
    }
    return 0;
  }

  /**
   * Parts are separated by an entry whose running grid coordinates are -1, -1: the same pair that
   * marks a point without XY, since grid coordinates are never negative.
   */
  static boolean isSeparator(long iX, long iY) {
    return iX == -1 && iY == -1;
  }
}
