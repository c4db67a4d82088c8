package com.esri.insights.api.catalog;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Collection;
import java.util.Locale;

/**
 * Provides information about indexes on an {@link Entity}.
 */
public interface IndexInfo {
    /**
     * @return index type.
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("type")
    IndexType getType();

    /**
     * @return Identifiers of columns that are indexed.
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("columnIds")
    Collection<String> getColumnIds();

    /**
     * @return true if the index is unique.
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("unique")
    boolean isUnique();

    /**
     * @return index name if available.
     */
    @JsonView(RestApi.Visible.class)
    @JsonProperty("name")
    String getName();

    /**
     * The type of an index.
     */
    enum IndexType {
        /**
         * The index is a spatial index.
         */
        SPATIAL,
        /**
         * The index is based on one of {@link com.esri.insights.api.FieldType} values.
         */
        ATTRIBUTE;

        /**
         * Matches ignoring case, so "Spatial", "spatial" and "SPATIAL" all give SPATIAL. A null or
         * unknown name throws the invalid index type error and never returns null.
         */
        @JsonCreator
        public static IndexType fromString(String name) {
            if (name != null) {
                for (IndexType field : values()) {
                    if (field.name().equalsIgnoreCase(name)) {
                        return field;
                    }
                }
            }

            throw InsightsException.invalidIndexType();
        }

        /**
         * Writes the name lower-cased with the root locale, for example "attribute".
         * Because fromString ignores case, this output reads back into the same constant.
         */
        @JsonValue
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

}
