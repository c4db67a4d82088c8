/*
 * Enumerates four geometry kinds; fromString matches names ignoring case and returns null when
 * nothing matches, including for null input.
 */
package com.esri.ads.dialect;

public enum esriGeometryType {
    esriGeometryPoint,
    esriGeometryPolygon,
    esriGeometryPolyline,
    esriGeometryMultipoint;

    public static esriGeometryType fromString(String s) {
        for (esriGeometryType e : esriGeometryType.values()) {
            if (e.toString().equalsIgnoreCase(s)) {
                return e;
            }
        }
        return null;
    }
}
