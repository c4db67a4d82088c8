/*
 * The four bounds of an extent, used as keys of IGeometryField's extent map.
 */
package com.esri.ads.dialect.featurelayer;

public enum esriExtentField {
    XMIN,
    YMIN,
    XMAX,
    YMAX;

    /**
     * Ignores case; null or unknown text returns null.
     */
    public static esriExtentField fromString(String str) {
        for (esriExtentField e : values()) {
            if (e.name().equalsIgnoreCase(str)) {
                return e;
            }
        }
        return null;
    }
}
