/*
 * Names the geometry kinds by their Esri JSON strings and converts them to and from the geometry
 * library's Geometry.Type and OGC or ST_ type names. The fromString, fromEsri and fromOgc lookups
 * return null for input they do not recognize rather than throwing.
 */
package com.esri.insights.api;

import com.esri.core.geometry.Geometry;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.AbstractMap;
import java.util.Locale;
import java.util.Map;

public enum GeometryType {

    POINT("esriGeometryPoint"),
    POLYLINE("esriGeometryPolyline"),
    POLYGON("esriGeometryPolygon"),
    MULTIPOINT("esriGeometryMultipoint"),
    ENVELOPE("esriGeometryEnvelope");

    /**
     * Keys are lowercase, which is why fromOgc lowercases its input. Multi-line and multi-polygon
     * names collapse into POLYLINE and POLYGON. There is no entry for ENVELOPE.
     */
    private static Map<String, GeometryType> ogcToGeometryType = Map.ofEntries(
            new AbstractMap.SimpleEntry<>("linestring", POLYLINE),
            new AbstractMap.SimpleEntry<>("st_linestring", POLYLINE),
            new AbstractMap.SimpleEntry<>("multilinestring", POLYLINE),
            new AbstractMap.SimpleEntry<>("st_multilinestring", POLYLINE),

            new AbstractMap.SimpleEntry<>("point", POINT),
            new AbstractMap.SimpleEntry<>("st_point", POINT),

            new AbstractMap.SimpleEntry<>("polygon", POLYGON),
            new AbstractMap.SimpleEntry<>("st_polygon", POLYGON),
            new AbstractMap.SimpleEntry<>("multipolygon", POLYGON),
            new AbstractMap.SimpleEntry<>("st_multipolygon", POLYGON),

            new AbstractMap.SimpleEntry<>("multipoint", MULTIPOINT),
            new AbstractMap.SimpleEntry<>("st_multipoint", MULTIPOINT)
    );

    private final String name;

    GeometryType(final String name) {
        this.name = name;
    }

    @JsonCreator
    public static GeometryType fromString(String text) {
        for (GeometryType geometryType : values()) {
            if (geometryType.name.equals(text)) {
                return geometryType;
            }
        }
        return null;
    }

    public static GeometryType fromEsri(final Geometry.Type type) {
        final GeometryType geometryType;
        switch (type) {
            case Envelope:
                geometryType = ENVELOPE;
                break;
            // Line and Polyline both map to POLYLINE, so toEsri(fromEsri(Line)) returns Polyline
            // rather than Line.
            case Line:
            case Polyline:
                geometryType = POLYLINE;
                break;
            case Point:
                geometryType = POINT;
                break;
            case Polygon:
                geometryType = POLYGON;
                break;
            case MultiPoint:
                geometryType = MULTIPOINT;
                break;
            // Any Geometry.Type not listed above yields null.
            default:
                geometryType = null;
                break;
        }
        return geometryType;
    }

    public static Geometry.Type toEsri(final GeometryType type) {
        Geometry.Type geometryType = null;
        // A null argument throws NullPointerException at this switch. The default branch cannot be
        // reached with the five current constants.
        switch (type) {
            case POINT:
                geometryType = Geometry.Type.Point;
                break;
            case MULTIPOINT:
                geometryType = Geometry.Type.MultiPoint;
                break;
            case POLYGON:
                geometryType = Geometry.Type.Polygon;
                break;
            case POLYLINE:
                geometryType = Geometry.Type.Polyline;
                break;
            case ENVELOPE:
                geometryType = Geometry.Type.Envelope;
                break;
            default:
                geometryType = null;
                break;
        }
        return geometryType;
    }

    public static GeometryType fromOgc(final String ogcType) {
        // The Locale.ENGLISH lowercasing makes the lookup case-insensitive, so "ST_Point" gives
        // POINT. A name such as "geometrycollection" gives null, and a null argument throws
        // NullPointerException.
        return ogcToGeometryType.getOrDefault(ogcType.toLowerCase(Locale.ENGLISH), null);
    }

    /**
     * Returns the Esri string, so JSON output such as "esriGeometryPoint" reads back through
     * fromString.
     */
    @JsonValue
    @Override
    public String toString() {
        return name;
    }

    public Geometry.Type esriType() {
        return toEsri(this);
    }
}
