/*
 * Builds the same set of SQL fragments as the PostGIS variant, but calls SDE-schema ST_Geometry
 * functions, so the two can be swapped behind OGCFunctions. No casts are added, because these
 * functions take SDE.ST_Geometry values directly. As with the PostGIS variant, column arguments
 * are inserted verbatim and only WKT text is quoted here.
 */
package com.esri.insights.connectors.postgresql.base;

import java.sql.SQLException;

import org.postgresql.core.Utils;

public class OGCFunctionsSDE implements OGCFunctions {

    /**
     * Shared stateless instance; PGUtils hands it out for SDE-typed fields.
     */
    public static final OGCFunctions INSTANCE = new OGCFunctionsSDE();

    @Override
    public String ST_X(String lngColumn) {
        return String.format("SDE.ST_X(%s)", lngColumn);
    }

    @Override
    public String ST_Y(String latColumn) {
        return String.format("SDE.ST_Y(%s)", latColumn);
    }

    @Override
    public String ST_Point(String lngColumn, String latColumn, int srid) {
        // The SRID is a third argument of the constructor, not a separate SetSRID wrapper; for
        // example ("lon", "lat", 4326) gives SDE.ST_Point(lon,lat,4326).
        return String.format("SDE.ST_Point(%s,%s,%s)", lngColumn, latColumn, srid);
    }

    @Override
    public String ST_GeometryType() {
        // This returns the type name itself, unlike geometryType(column), which asks for a value's
        // geometry kind.
        return "SDE.ST_Geometry";
    }

    @Override
    public String ST_Transform(String geometryColumn, int srid) {
        // The trailing -1 is passed through unchanged as the function's third argument.
        return String.format("SDE.ST_Transform(%s,%s,-1)", geometryColumn, srid);
    }

    @Override
    public String ST_Intersects(String leftColumn, String rightColumn) {
        return String.format("SDE.ST_Intersects(%s, %s)", leftColumn, rightColumn);
    }

    @Override
    public String ST_Within(String leftColumn, String rightColumn) {
        return String.format("SDE.ST_Within(%s, %s)", leftColumn, rightColumn);
    }

    @Override
    public String ST_Contains(String leftColumn, String rightColumn) {
        return String.format("SDE.ST_Contains(%s, %s)", leftColumn, rightColumn);
    }

    @Override
    public String ST_Crosses(String leftColumn, String rightColumn) {
        return String.format("SDE.ST_Crosses(%s, %s)", leftColumn, rightColumn);
    }

    @Override
    public String ST_Overlaps(String leftColumn, String rightColumn) {
        return String.format("SDE.ST_Overlaps(%s, %s)", leftColumn, rightColumn);
    }

    @Override
    public String ST_Touches(String leftColumn, String rightColumn) {
        return String.format("SDE.ST_Touches(%s, %s)", leftColumn, rightColumn);
    }

    @Override
    public String ST_GeodeticBuffer(String geometryColumnAsGeography, double buffer) {
        // The unit is named in the call, so the distance is read as meters; for example ("g", 500)
        // gives SDE.ST_Buffer(g,500.0,'meter').
        return String.format("SDE.ST_Buffer(%s,%s,'meter')", geometryColumnAsGeography, buffer);
    }

    @Override
    public String ST_GeometryFromWKB(int srid) {
        // Bind the WKB bytes to the "?" placeholder.
        return String.format("SDE.ST_GeomFromWKB(?, %s)", srid);
    }

    @Override
    public String ST_GeometryFromWKT(String value, int srid) {
        // WKT is parsed by the SDE.ST_Geometry constructor with the SRID as its second argument.
        return String.format("SDE.ST_Geometry(%s, %s)", quoteLiteral(value), srid);
    }

    /**
     * This quotes the same way as the PostGIS variant: E'...' with quotes and backslashes doubled.
     * A value the driver refuses becomes an IllegalArgumentException.
     */
    private static String quoteLiteral(String value) {
        try {
            return "E'" + Utils.escapeLiteral(null, value, false) + "'";
        } catch (SQLException e) {
            throw new IllegalArgumentException("Invalid WKT value", e);
        }
    }

    @Override
    public String ST_IsEmpty(String geometryColumn) {
        return String.format("SDE.ST_IsEmpty(%s)", geometryColumn);
    }

    @Override
    public String geometryType(String geometrycolumn) {
        return String.format("SDE.ST_GeometryType(%s)", geometrycolumn);
    }

    @Override
    public String ST_Envelope(String geometryColumn) {
        return String.format("SDE.ST_Envelope(%s)", geometryColumn);
    }

    @Override
    public String ST_AsBinary(String geometrycolumn) {
        return String.format("SDE.ST_AsBinary(%s)", geometrycolumn);
    }
}
