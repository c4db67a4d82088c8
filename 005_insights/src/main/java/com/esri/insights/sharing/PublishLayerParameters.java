/*
 * Holds the request data for publishing a dataset as a layer, with optional per-field overrides.
 */
package com.esri.insights.sharing;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Optional;

public class PublishLayerParameters {

    public String dataset;

    public String name;

    public List<FieldOverride> fieldOverrides;

    Optional<FieldOverride> getFieldOverride(String field) {
        // A null list means no overrides; otherwise the first entry whose field equals the
        // argument wins.
        if (fieldOverrides != null) {
            return fieldOverrides.stream().filter(f -> f.field.equals(field)).findFirst();
        }
        return Optional.empty();
    }

    public static class FieldOverride {

        public boolean hide;

        public String alias;

        public JsonNode drawingInfo;

        public String field;
    }
}
