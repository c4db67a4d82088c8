/*
 * Turns column names or SQL fragments into the text of calls to the SDE schema's ST_GEOMETRY
 * functions, one method per spatial operation. Each method only formats its arguments into a
 * string, so nothing is run or checked and callers must pass valid SQL expressions. The class
 * holds no state, and a single shared INSTANCE is exposed.
 */
package com.esri.insights.oracle;

public class SpatialFunctionsSTE implements SpatialFunctions {

  public static final SpatialFunctions INSTANCE = new SpatialFunctionsSTE();

  @Override
  public String ST_X(String x) {
    return String.format("SDE.ST_X(%s)", x);
  }

  @Override
  public String ST_Y(String y) {
    return String.format("SDE.ST_Y(%s)", y);
  }

  @Override
  public String ST_Point(String x, String y, int srid) {
    // Arguments go in the order x, y, two NULLs, then srid; e.g. ("LON", "LAT", 4326) gives
    // SDE.ST_GEOMETRY(LON, LAT, NULL, NULL, 4326).
    return String.format("SDE.ST_GEOMETRY(%s, %s, NULL, NULL, %s)", x, y, srid);
  }

  @Override
  public String ST_Intersects(String left, String right) {
    return String.format("SDE.ST_Intersects(%s, %s)", left, right);
  }

  @Override
  public String ST_Within(String left, String right) {
    return String.format("SDE.ST_Within(%s, %s)", left, right);
  }

  @Override
  public String ST_EnvelopeIntersects(String left, String right) {
    // Emits the same SQL as ST_Intersects; the envelope call SDE.ST_EnvIntersects is the one
    // ST_IndexIntersects emits.
    return String.format("SDE.ST_Intersects(%s, %s)", left, right);
  }

  @Override
  public String ST_Crosses(String left, String right) {
    return String.format("SDE.ST_Crosses(%s, %s)", left, right);
  }

  @Override
  public String ST_Touches(String left, String right) {
    return String.format("SDE.ST_Touches(%s, %s)", left, right);
  }

  @Override
  public String ST_Contains(String left, String right) {
    return String.format("SDE.ST_Contains(%s, %s)", left, right);
  }

  @Override
  public String ST_Overlaps(String left, String right) {
    return String.format("SDE.ST_Overlaps(%s, %s)", left, right);
  }

  @Override
  public String ST_IndexIntersects(String left, String right) {
    return String.format("SDE.ST_EnvIntersects(%s, %s)", left, right);
  }

  @Override
  public String ST_Geometry() {
    // Returns the bare type name with no parentheses, for use where a type rather than a call is
    // expected.
    return "SDE.ST_GEOMETRY";
  }

  @Override
  public String ST_GeometryFromWKT(String wkt, int srid) {
    // The WKT text is placed between single quotes as a SQL string literal, while srid goes in as
    // a bare number.
    return String.format("SDE.ST_Geometry('%s', %s)", wkt, srid);
  }

  @Override
  public String ST_Transform(String geometryField, int srid) {
    return String.format("SDE.ST_Transform(%s, %s)", geometryField, srid);
  }

  @Override
  public String ST_GeodeticBuffer(String geometryAsGeographicExpression, double distanceInMeters) {
    // The distance is formatted with Double.toString, so 500 becomes SDE.ST_Buffer(g,500.0).
    return String.format("SDE.ST_Buffer(%s,%s)", geometryAsGeographicExpression, distanceInMeters);
  }
}
