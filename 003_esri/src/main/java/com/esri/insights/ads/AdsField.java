/*
 * Base for the field descriptions held by an AdsView. Jackson routes JSON for any AdsField through
 * Deserializer, which picks one of three concrete types by the keys the object holds. Each
 * concrete type is then built through its own builder derived from Builder. Builder is self-typed,
 * so chained with-calls return the subclass builder and subclass-specific setters can follow the
 * shared ones. After construction only the type can still change, through setType.
 */
package com.esri.insights.ads;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(using = AdsField.Deserializer.class)
public abstract class AdsField {
    private final String name;
    private final String alias;
    private final String statistic;
    /**
     * Not final, unlike the other fields, because setType may replace it after the field is built.
     */
    private FieldType type;
    private final GeometryType geometryType;
    private final Extent extent;
    private final List<String> relatedFields;

    /**
     * Values are taken as the builder holds them. relatedFields starts as an empty list in
     * Builder, so a builder that never received "relatedFields" leaves an empty list here rather
     * than null.
     */
    public AdsField(Builder builder) {
        this.name = builder.name;
        this.type = builder.type;
        this.alias = builder.alias;
        this.statistic = builder.statistic;
        this.geometryType = builder.geometryType;
        this.extent = builder.extent;
        this.relatedFields = builder.relatedFields;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("type")
    public FieldType getType() {
        return type;
    }

    /**
     * The only mutator on a built field, so code that needs to retype a field does it here instead
     * of rebuilding the field.
     */
    public void setType(FieldType type) {
        this.type = type;
    }

    @JsonProperty("alias")
    public String getAlias() {
        return alias;
    }

    @JsonProperty("statistic")
    public String getStatistic() {
        return statistic;
    }

    @JsonProperty("geometryType")
    public GeometryType getGeometryType() {
        return geometryType;
    }

    @JsonProperty("extent")
    public Extent getExtent() {
        return extent;
    }

    @JsonProperty("relatedFields")
    public List<String> getRelatedFields() {
        // Returns a new ArrayList on each call, so callers cannot change the field's related-field
        // list through the result.
        return new ArrayList<>(relatedFields);
    }

    /**
     * Reads the whole object into a tree first, so its keys can be inspected before the target
     * class is chosen.
     */
    public static class Deserializer extends JsonDeserializer<AdsField> {
        @Override
        public AdsField deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
            ObjectCodec objectCodec = jsonParser.getCodec();
            final JsonNode jsonNode = jsonParser.readValueAsTree();

            // "expression" is tested before "catalogId", so an object holding both becomes a
            // CalculatedField. For example, {"name":"a","catalogId":"c"} becomes a CatalogField,
            // and {"name":"a"} falls through to ViewField.
            if (jsonNode.has("expression")) {
                // treeToValue with a concrete class uses that class's own builder-based
                // deserialization, so it does not re-enter this deserializer.
                return objectCodec.treeToValue(jsonNode, CalculatedField.class);
            }

            if (jsonNode.has("catalogId")) {
                return objectCodec.treeToValue(jsonNode, CatalogField.class);
            }

            return objectCodec.treeToValue(jsonNode, ViewField.class);
        }
    }

    /**
     * T is the concrete builder type. Each with-method stores its value and returns self(), so a
     * chain such as withName(...).withCatalogId(...) keeps the subclass type throughout.
     */
    @JsonPOJOBuilder
    public static abstract class Builder<T extends AdsField.Builder<T>> {
        private String name;
        private String alias;
        private String statistic;
        private FieldType type;
        private GeometryType geometryType;
        private Extent extent;
        /**
         * Defaults to an empty list, so fields built without related fields still have a list to
         * copy in getRelatedFields.
         */
        private List<String> relatedFields = new ArrayList<>();

        @JsonProperty("name")
        public T withName(String name) {
            this.name = name;

            return self();
        }

        @JsonProperty("alias")
        public T withAlias(String alias) {
            this.alias = alias;

            return self();
        }

        @JsonProperty("statistic")
        public T withStatistic(String statistic) {
            this.statistic = statistic;

            return self();

        }

        @JsonProperty("type")
        public T withType(FieldType type) {
            this.type = type;

            return self();
        }

        @JsonProperty("geometryType")
        public T withGeometryType(GeometryType geometryType) {
            this.geometryType = geometryType;

            return self();
        }

        @JsonProperty("extent")
        public T withExtent(Extent extent) {
            this.extent = extent;

            return self();
        }

        @JsonProperty("relatedFields")
        public T withRelatedFields(List<String> relatedFields) {
            this.relatedFields = ListUtils.newList(relatedFields);

            return self();
        }

        /**
         * Subclasses return this. If a subclass returned anything else, the values set by the
         * inherited with-methods would land on a different builder.
         */
        abstract public T self();

        /**
         * Subclasses override this to construct their own concrete field from the accumulated
         * builder state.
         */
        abstract public AdsField build();
    }
}
