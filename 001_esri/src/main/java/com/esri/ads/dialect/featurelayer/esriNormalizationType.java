/*
 * Normalization choices for classification, looked up by name.
 */
package com.esri.ads.dialect.featurelayer;

public enum esriNormalizationType {
    esriNormalizeByNothing,
    esriNormalizeByLog,
    esriNormalizeByField,
    esriNormalizeByPercentOfTotal;

    /**
     * Ignores case, so "ESRINORMALIZEBYLOG" returns esriNormalizeByLog. Null or unknown text
     * returns null.
     */
    public static esriNormalizationType fromString(String str) {
        for (esriNormalizationType e : values()) {
            if (e.name().equalsIgnoreCase(str)) {
                return e;
            }
        }
        return null;
    }
}
