/*
 * Join kinds used by entity relationships and view checks.
 */
package com.esri.ads.dialect.featurelayer;

public enum esriEntityRelationshipType {
    INNER,
    FULL,
    RIGHT,
    LEFT;

    /**
     * Case-insensitive name lookup: "left" gives LEFT, while null or any other text gives null.
     */
    public static esriEntityRelationshipType fromString(String text) {
        if (text != null) {
            for (esriEntityRelationshipType e : esriEntityRelationshipType.values()) {
                if (text.equalsIgnoreCase(e.name())) {
                    return e;
                }
            }
        }
        return null;
    }
}
