package com.esri.insights.connectors.postgresql.base;

/**
 * SQL fragments of the OGC spatial functions, in the dialect of one spatial extension (PostGIS or
 * SDE ST_Geometry). Arguments are spliced in as given: columns must already be quoted identifiers
 * or SQL expressions.
 */
public interface OGCFunctions {

    String ST_X(String lngColumn);

    String ST_Y(String latColumn);

    /**
     * A point with the given SRID from two numeric columns.
     */
    String ST_Point(String lngColumn, String latColumn, int srid);

    /**
     * The SQL type name of a geometry column.
     */
    String ST_GeometryType();

    String ST_Transform(String geometryColumn, int srid);

    String ST_Intersects(String leftColumn, String rightColumn);

    String ST_Within(String leftColumn, String rightColumn);

    String ST_Contains(String leftColumn, String rightColumn);

    String ST_Crosses(String leftColumn, String rightColumn);

    String ST_Overlaps(String leftColumn, String rightColumn);

    String ST_Touches(String leftColumn, String rightColumn);

    /**
     * A buffer of the given distance in metres on the spheroid, as a geometry.
     */
    String ST_GeodeticBuffer(String geometryColumnAsGeography, double buffer);

    /**
     * A geometry from a WKB value bound to a "?" parameter.
     */
    String ST_GeometryFromWKB(int srid);

    String ST_GeometryFromWKT(String value, int srid);

    String ST_IsEmpty(String geometryColumn);

    String geometryType(String geometryColumn);

    String ST_Envelope(String geometryColumn);

    String ST_AsBinary(String geometryColumn);
}
