package com.esri.ads2.utils;

import com.esri.ads.dialect.esriGeometryType;

import java.util.Locale;

/**
 * The well-known geometry types, each with the esri geometry type it maps to.
 */
public enum WKBType {
    POINT(esriGeometryType.esriGeometryPoint),
    LINESTRING(esriGeometryType.esriGeometryPolyline),
    POLYGON(esriGeometryType.esriGeometryPolygon),
    MULTIPOINT(esriGeometryType.esriGeometryMultipoint),
    MULTILINESTRING(esriGeometryType.esriGeometryPolyline),
    MULTIPOLYGON(esriGeometryType.esriGeometryPolygon);

    private final esriGeometryType esriType;

    WKBType(esriGeometryType esriType) {
        this.esriType = esriType;
    }

    public String getEsriGeometryType() {
        return esriType.toString();
    }

    /**
     * The type named as the databases report it, in any case and with or without an "ST_"
     * prefix ("ST_MultiPolygon", "POINT"); null for another name.
     */
    public static WKBType get(String name) {
        if (name == null) {
            return null;
        }
        String upper = name.trim().toUpperCase(Locale.ROOT);
        if (upper.startsWith("ST_")) {
            upper = upper.substring(3);
        }
        for (WKBType type : values()) {
            if (type.name().equals(upper)) {
                return type;
            }
        }
        return null;
    }
}
