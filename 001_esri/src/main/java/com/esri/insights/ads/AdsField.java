/*
 * Base type for the fields of an analytic view, shared by calculated, catalog and view fields. The
 * nested Deserializer picks the concrete subclass from the keys the JSON object holds. Each
 * subclass builds itself through a subclass of the self-typed Builder, which carries the common
 * name, alias, statistic, type, geometry type, extent and related field values. Only type can
 * change after construction, through setType.
 */
package com.esri.insights.ads;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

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
     * Not final so that setType can replace it after the field is built.
     */
    private FieldType type;
    private final GeometryType geometryType;
    private final Extent extent;
    private final List<String> relatedFields;

    public AdsField(Builder builder) {
        this.name = builder.name;
        this.type = builder.type;
        this.alias = builder.alias;
        this.statistic = builder.statistic;
        this.geometryType = builder.geometryType;
        this.extent = builder.extent;
        this.relatedFields = builder.relatedFields;
    }

    public String getName() {
        return name;
    }

    public FieldType getType() {
        return type;
    }

    public void setType(FieldType type) {
        this.type = type;
    }

    public String getAlias() {
        return alias;
    }

    public String getStatistic() {
        return statistic;
    }

    public GeometryType getGeometryType() {
        return geometryType;
    }

    public Extent getExtent() {
        return extent;
    }

    public List<String> getRelatedFields() {
        // Returns a new ArrayList each call, so callers cannot change the stored list.
        return new ArrayList<>(relatedFields);
    }

    /**
     * Reads the object as a tree first so its keys can be tested before a class is chosen: an
     * object with "expression" becomes a CalculatedField even if it also has "catalogId", one with
     * "catalogId" alone becomes a CatalogField, and any other object falls through to ViewField.
     */
    public static class Deserializer extends JsonDeserializer<AdsField> {
        @Override
        public AdsField deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
            ObjectCodec objectCodec = jsonParser.getCodec();
            JsonNode jsonNode = jsonParser.readValueAsTree();
            if (jsonNode.has("expression")) {
                return objectCodec.treeToValue(jsonNode, CalculatedField.class);
            } else if (jsonNode.has("catalogId")) {
                return objectCodec.treeToValue(jsonNode, CatalogField.class);
            }
            return objectCodec.treeToValue(jsonNode, ViewField.class);
        }
    }

    /**
     * T is the concrete builder type and every setter returns self(), so a chain such as
     * withName(...).withExpression(...) keeps the subclass type and its extra setters stay
     * reachable.
     */
    public static abstract class Builder<T extends Builder<T>> {
        private String name;
        private String alias;
        private String statistic;
        private FieldType type;
        private GeometryType geometryType;
        private Extent extent;
        /**
         * Starts empty, so a field built without withRelatedFields has an empty related field
         * list.
         */
        private List<String> relatedFields = new ArrayList<>();

        public T withName(String name) {
            this.name = name;
            return self();
        }

        public T withAlias(String alias) {
            this.alias = alias;
            return self();
        }

        public T withStatistic(String statistic) {
            this.statistic = statistic;
            return self();
        }

        public T withType(FieldType type) {
            this.type = type;
            return self();
        }

        public T withGeometryType(GeometryType geometryType) {
            this.geometryType = geometryType;
            return self();
        }

        public T withExtent(Extent extent) {
            this.extent = extent;
            return self();
        }

        public T withRelatedFields(List<String> relatedFields) {
            this.relatedFields = ListUtils.newList(relatedFields);
            return self();
        }

        /**
         * Each subclass returns this, typed as T.
         */
        abstract public T self();

        abstract public AdsField build();
    }
}
