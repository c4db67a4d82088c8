/*
 * Builds PostGIS SQL text fragments for spatial operations, such as coordinate reads, point
 * building, reprojection, predicates, buffering and parsing WKB or WKT. Column arguments are
 * pasted into the SQL exactly as given, so callers must pass expressions that are already escaped.
 * The only value this class quotes itself is the WKT text. Many of the methods add a ::geometry
 * cast so that geography or untyped inputs resolve to the geometry overloads.
 */
package com.esri.insights.connectors.postgresql.base;

import java.sql.SQLException;

import org.postgresql.core.Utils;

public class OGCFunctionsPostGIS implements OGCFunctions {

    /**
     * Shared instance with no state, so one object serves every caller.
     */
    public static final OGCFunctions INSTANCE = new OGCFunctionsPostGIS();

    @Override
    public String ST_X(String lngColumn) {
        return String.format("ST_X(%s)", lngColumn);
    }

    @Override
    public String ST_Y(String latColumn) {
        return String.format("ST_Y(%s)", latColumn);
    }

    @Override
    public String ST_Point(String lngColumn, String latColumn, int srid) {
        // Longitude is x and latitude is y; for example ("lon", "lat", 4326) gives
        // ST_SetSRID(ST_Point(lon,lat),4326).
        return String.format("ST_SetSRID(ST_Point(%s,%s),%s)", lngColumn, latColumn, srid);
    }

    @Override
    public String ST_GeometryType() {
        return "geometry";
    }

    @Override
    public String ST_Transform(String geometryColumn, int srid) {
        // The cast lets a geography or untyped input be reprojected through the geometry overload.
        return String.format("ST_Transform(%s::geometry,%s)", geometryColumn, srid);
    }

    @Override
    public String ST_Intersects(String leftColumn, String rightColumn) {
        // Unlike the other predicates here, the arguments go in without a ::geometry cast.
        return String.format("ST_Intersects(%s, %s)", leftColumn, rightColumn);
    }

    @Override
    public String ST_Within(String leftColumn, String rightColumn) {
        return String.format("ST_Within(%s::geometry, %s::geometry)", leftColumn, rightColumn);
    }

    @Override
    public String ST_Contains(String leftColumn, String rightColumn) {
        return String.format("ST_Contains(%s::geometry, %s::geometry)", leftColumn, rightColumn);
    }

    @Override
    public String ST_Crosses(String leftColumn, String rightColumn) {
        return String.format("ST_Crosses(%s::geometry, %s::geometry)", leftColumn, rightColumn);
    }

    @Override
    public String ST_Overlaps(String leftColumn, String rightColumn) {
        return String.format("ST_Overlaps(%s::geometry, %s::geometry)", leftColumn, rightColumn);
    }

    @Override
    public String ST_Touches(String leftColumn, String rightColumn) {
        return String.format("ST_Touches(%s::geometry, %s::geometry)", leftColumn, rightColumn);
    }

    @Override
    public String ST_GeodeticBuffer(String geometryColumnAsGeography, double buffer) {
        // Casting to geography makes the buffer distance count in meters, and the outer cast turns
        // the result back into geometry; for example ("g", 500) gives
        // ST_Buffer(g::geography,500.0)::geometry.
        return String.format("ST_Buffer(%s::geography,%s)::geometry", geometryColumnAsGeography, buffer);
    }

    @Override
    public String ST_GeometryFromWKB(int srid) {
        // The WKB bytes are not part of the text; the caller binds them to the "?" placeholder.
        return String.format("ST_GeomFromWKB(?, %s)", srid);
    }

    @Override
    public String ST_GeometryFromWKT(String value, int srid) {
        return String.format("ST_GeomFromText(%s, %s)", quoteLiteral(value), srid);
    }

    /**
     * escapeLiteral with standard-conforming strings off doubles quotes and backslashes, and the E
     * prefix makes the server read those backslash escapes, so O'x becomes E'O''x'. If the driver
     * refuses the value, this throws IllegalArgumentException.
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
        return String.format("ST_IsEmpty(%s::geometry)", geometryColumn);
    }

    @Override
    public String geometryType(String geometrycolumn) {
        return String.format("GeometryType(%s::geometry)", geometrycolumn);
    }

    @Override
    public String ST_Envelope(String geometryColumn) {
        return String.format("ST_Envelope(%s::geometry)", geometryColumn);
    }

    @Override
    public String ST_AsBinary(String geometryColumn) {
        return String.format("ST_AsBinary(%s)", geometryColumn);
    }
}
