/*
 * Ascending and descending sort directions.
 */
package com.esri.ads.dialect.featurelayer;

public enum esriOrderByDirection {
    ASC,
    DESC;

    /**
     * Compares against toString, which for these constants is the name. "desc" gives DESC, and
     * null or other text gives null.
     */
    public static esriOrderByDirection fromString(String dir) {
        for (esriOrderByDirection e : values()) {
            if (e.toString().equalsIgnoreCase(dir)) {
                return e;
            }
        }
        return null;
    }
}
