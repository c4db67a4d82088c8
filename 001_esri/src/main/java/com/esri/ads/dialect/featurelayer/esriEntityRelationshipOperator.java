/*
 * Relationship operators, each with optional alternate spellings. fromString accepts either a
 * constant name or an alternate spelling.
 */
package com.esri.ads.dialect.featurelayer;

import java.util.Arrays;
import java.util.List;

public enum esriEntityRelationshipOperator implements IEntityRelationshipOperator {
    EQUALS("="),
    esriSpatialRelIntersects,
    esriSpatialRelContains,
    esriSpatialRelWithin;

    /**
     * Empty for constants declared without arguments; only EQUALS has one, "=".
     */
    private List<String> altNames;

    private esriEntityRelationshipOperator(String... altNames) {
        this.altNames = Arrays.asList(altNames);
    }

    public static esriEntityRelationshipOperator fromString(String text) {
        if (text != null) {
            for (esriEntityRelationshipOperator e : esriEntityRelationshipOperator.values()) {
                // Names compare ignoring case but alternates must match exactly. So "=" gives
                // EQUALS and "esrispatialrelwithin" gives esriSpatialRelWithin.
                if (text.equalsIgnoreCase(e.name()) || e.altNames.contains(text)) {
                    return e;
                }
            }
        }
        return null;
    }
}
