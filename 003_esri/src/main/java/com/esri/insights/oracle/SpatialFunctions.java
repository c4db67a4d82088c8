package com.esri.insights.oracle;

/**
 * Builds SQL fragments for spatial operations, with one implementation per Oracle spatial type.
 * Arguments are SQL expressions inserted exactly as given.
 */
public interface SpatialFunctions {

  String ST_X(String x);

  String ST_Y(String y);

  String ST_Point(String x, String y, int srid);

  String ST_Intersects(String left, String right);

  String ST_Within(String left, String right);

  String ST_EnvelopeIntersects(String left, String right);

  String ST_Crosses(String left, String right);

  String ST_Touches(String left, String right);

  String ST_Contains(String left, String right);

  String ST_Overlaps(String left, String right);

  String ST_IndexIntersects(String left, String right);

  String ST_GeometryFromWKT(String wkt, int srid);

  String ST_Geometry();

  String ST_Transform(String geometryField, int srid);

  /**
   * Creates geometry buffer based on a geodetic distance.
   *
   * @param geometryAsGeographicExpression The expression to use as a geometry. Result of this expression will be
   *                                       considered as geometry hence input parameter
   * @param distanceInMeters               The Distance in meters
   * @return SQL expression to compute buffer based on a specified geometry.
   */
  String ST_GeodeticBuffer(String geometryAsGeographicExpression, double distanceInMeters);
}
