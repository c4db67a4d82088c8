/*
 * Turns spatial operations into Oracle Spatial SQL text. Each method formats its string arguments,
 * which are SQL expressions, into an SDO function call and returns the text without running it.
 * Intersects, envelope-intersects and index-intersects all map to SDO_ANYINTERACT. The class has
 * no fields, so the shared INSTANCE can be used everywhere.
 */
package com.esri.insights.oracle;

import java.util.Locale;

public class SpatialFunctionsSDO implements SpatialFunctions {

  public static final SpatialFunctions INSTANCE = new SpatialFunctionsSDO();

  @Override
  public String ST_X(String x) {
    // For a point, the minimum ordinate of its bounding rectangle on dimension 1 is its X; ST_Y
    // uses dimension 2 for Y.
    return String.format("SDO_GEOM.SDO_MIN_MBR_ORDINATE(%s, 1)", x);
  }

  @Override
  public String ST_Y(String y) {
    return String.format("SDO_GEOM.SDO_MIN_MBR_ORDINATE(%s, 2)", y);
  }

  @Override
  public String ST_Point(String x, String y, int srid) {
    // SDO_GTYPE 2001 denotes a two-dimensional point, stored in SDO_POINT_TYPE with no Z and no
    // element or ordinate arrays.
    return String.format("SDO_GEOMETRY(2001, %s, SDO_POINT_TYPE(%s, %s, NULL), NULL, NULL)", srid, x, y);
  }

  @Override
  public String ST_Intersects(String left, String right) {
    return String.format("SDO_ANYINTERACT(%s, %s)", left, right);
  }

  @Override
  public String ST_Within(String left, String right) {
    return String.format("SDO_INSIDE(%s, %s)", left, right);
  }

  @Override
  public String ST_EnvelopeIntersects(String left, String right) {
    return String.format("SDO_ANYINTERACT(%s, %s)", left, right);
  }

  @Override
  public String ST_Crosses(String left, String right) {
    return String.format("SDO_OVERLAPBDYDISJOINT(%s, %s)", left, right);
  }

  @Override
  public String ST_Touches(String left, String right) {
    return String.format("SDO_TOUCH(%s, %s)", left, right);
  }

  @Override
  public String ST_Contains(String left, String right) {
    return String.format("SDO_CONTAINS(%s, %s)", left, right);
  }

  @Override
  public String ST_Overlaps(String left, String right) {
    return String.format("SDO_OVERLAPBDYINTERSECT(%s, %s)", left, right);
  }

  @Override
  public String ST_IndexIntersects(String left, String right) {
    return String.format("SDO_ANYINTERACT(%s, %s)", left, right);
  }

  @Override
  public String ST_Geometry() {
    return "SDO_GEOMETRY";
  }

  @Override
  public String ST_GeometryFromWKT(String wkt, int srid) {
    int len = wkt.length();
    // Oracle string literals are limited to 4000 characters, so longer WKT is split into CLOB pieces.
    if (len > 4000) {
      StringBuilder sb = new StringBuilder();
      // For example, 9000 characters give ceil(2.25) = 3 pieces, covering 0-4000, 4000-8000 and
      // 8000-9000, joined with ||.
      int c = (int) Math.ceil(len / 4000.0);
      for (int i = 0; i < c; i++) {
        if (i > 0) {
          sb.append("|| ");
        }
        sb.append("to_clob('");
        // Quotes are doubled after cutting, so each piece covers up to 4000 characters of the
        // original WKT.
        sb.append(wkt.substring(i * 4000, Math.min((i + 1) * 4000, len)).replace("'", "''"));
        sb.append("')");
      }
      return String.format("SDO_GEOMETRY(%s, %s)", sb, srid);
    } else {
      return String.format("SDO_GEOMETRY('%s', %s)", wkt.replace("'", "''"), srid);
    }

  }

  @Override
  public String ST_Transform(String geometryField, int srid) {
    return String.format("MDSYS.SDO_CS.TRANSFORM(%s, %s)", geometryField, srid);
  }

  @Override
  public String ST_GeodeticBuffer(String geometryAsGeographicExpression, double distanceInMeters) {
    // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is, so the
    // distance stays a valid SQL number.
    return String.format(Locale.ROOT, "SDO_GEOM.SDO_BUFFER(%s, %f, 1, 'arc_tolerance=0.05')", geometryAsGeographicExpression, distanceInMeters);
  }
}
