/*
 * The four classification methods, looked up by name.
 */
package com.esri.ads.dialect.featurelayer;

public enum esriClassificationMethod {
    esriClassifyNaturalBreaks,
    esriClassifyEqualInterval,
    esriClassifyStandardDeviation,
    esriClassifyQuantile;

    /**
     * Matches names ignoring case, so "esriclassifyquantile" gives esriClassifyQuantile. Null or
     * unknown text gives null, because equalsIgnoreCase(null) is false.
     */
    public static esriClassificationMethod fromString(String str) {
        for (esriClassificationMethod e : values()) {
            if (e.name().equalsIgnoreCase(str)) {
                return e;
            }
        }
        return null;
    }
}
