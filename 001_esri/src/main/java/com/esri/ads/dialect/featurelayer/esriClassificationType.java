/*
 * Two classification kinds, unique values and class breaks.
 */
package com.esri.ads.dialect.featurelayer;

public enum esriClassificationType {
    uniqueValueDef,
    classBreaksDef;

    /**
     * Matches names ignoring case, so "UNIQUEVALUEDEF" yields uniqueValueDef. Null or no match
     * returns null.
     */
    public static esriClassificationType fromString(String str) {
        for (esriClassificationType e : values()) {
            if (e.name().equalsIgnoreCase(str)) {
                return e;
            }
        }
        return null;
    }
}
