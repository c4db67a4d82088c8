/*
 * Abstract base for the entity that an AdsView reads from: a name, key and parent-key field lists,
 * nested related entities, an operator, a type string and a filter. Deserializer inspects each
 * JSON object and hands it to CatalogEntity when it has "catalogId", and to ViewEntity otherwise.
 * The concrete entities are built through EntityDefinitionBuilder, whose with-methods are bound to
 * the JSON keys. Related entities are themselves EntityDefinition, so nested JSON passes through
 * Deserializer again and can mix both kinds. List getters return new ArrayLists, and there are no
 * setters.
 */
package com.esri.insights.ads;

import com.esri.insights.ads.filter.Filter;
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
@JsonDeserialize(using = EntityDefinition.Deserializer.class)
public abstract class EntityDefinition {
    private final String name;
    private final List<String> keyFields;
    private final List<String> parentKeyFields;
    /**
     * Child entities of the same abstract type. Each one is deserialized through Deserializer, so
     * the nesting can be as deep as the JSON is.
     */
    private final List<EntityDefinition> relatedEntities;
    private final String operator;
    private final String type;
    private final Filter filter;

    /**
     * The builder's lists start as empty ArrayLists, so keys missing from the JSON give empty
     * lists here. Each list is copied into a new ArrayList, so later changes to the builder do not
     * reach the built entity.
     */
    public EntityDefinition(EntityDefinition.EntityDefinitionBuilder builder) {
        this.name = builder.name;
        this.keyFields = new ArrayList<>(builder.keyFields);
        this.parentKeyFields = new ArrayList<>(builder.parentKeyFields);
        this.relatedEntities = new ArrayList<>(builder.relatedEntities);
        this.operator = builder.operator;
        this.type = builder.type;
        this.filter = builder.filter;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("keyFields")
    public List<String> getKeyFields() {
        return new ArrayList<>(keyFields);
    }

    @JsonProperty("parentKeyFields")
    public List<String> getParentKeyFields() {
        return new ArrayList<>(parentKeyFields);
    }

    @JsonProperty("relatedEntities")
    public List<EntityDefinition> getRelatedEntities() {
        return new ArrayList<>(relatedEntities);
    }

    @JsonProperty("operator")
    public String getOperator() {
        return operator;
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("filter")
    public Filter getFilter() {
        return filter;
    }


    /**
     * Unlike AdsField.Builder, it is not self-typed: every with-method returns this base builder
     * type.
     */
    @JsonPOJOBuilder
    static abstract class EntityDefinitionBuilder {
        private String name;
        /**
         * Starts empty rather than null, so the constructor can copy it even when "keyFields"
         * never appears.
         */
        private List<String> keyFields = new ArrayList<>();
        private List<String> parentKeyFields = new ArrayList<>();
        private List<EntityDefinition> relatedEntities = new ArrayList<>();
        private String operator;
        private String type;
        private Filter filter;

        @JsonProperty("name")
        public EntityDefinition.EntityDefinitionBuilder withName(String name) {
            this.name = name;

            return this;
        }

        @JsonProperty("keyFields")
        public EntityDefinition.EntityDefinitionBuilder withKeyFields(List<String> keyFields) {
            this.keyFields = ListUtils.newList(keyFields);

            return this;
        }

        @JsonProperty("parentKeyFields")
        public EntityDefinition.EntityDefinitionBuilder withParentKeyFields(List<String> parentKeyFields) {
            this.parentKeyFields = ListUtils.newList(parentKeyFields);

            return this;
        }


        @JsonProperty("relatedEntities")
        public EntityDefinition.EntityDefinitionBuilder withRelatedEntities(List<EntityDefinition> relatedEntities) {
            this.relatedEntities = ListUtils.newList(relatedEntities);

            return this;
        }

        @JsonProperty("operator")
        public EntityDefinition.EntityDefinitionBuilder withOperator(String operator) {
            this.operator = operator;

            return this;
        }

        @JsonProperty("type")
        public EntityDefinition.EntityDefinitionBuilder withType(String type) {
            this.type = type;

            return this;
        }

        @JsonProperty("filter")
        public EntityDefinition.EntityDefinitionBuilder withFilter(Filter filter) {
            this.filter = filter;

            return this;
        }

        /**
         * Each concrete entity builder returns its own entity here; CatalogEntity.Builder returns
         * a CatalogEntity.
         */
        abstract public EntityDefinition build();
    }

    /**
     * Reads the whole object into a tree first, so the key test can look ahead before the target
     * class is chosen.
     */
    public static class Deserializer extends JsonDeserializer<EntityDefinition> {
        @Override
        public EntityDefinition deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
            ObjectCodec objectCodec = jsonParser.getCodec();
            final JsonNode jsonNode = jsonParser.readValueAsTree();

            // "catalogId" is the only key tested. {"name":"orders","catalogId":"x"} becomes a
            // CatalogEntity, and {"name":"orders"} becomes a ViewEntity.
            if (jsonNode.has("catalogId")) {
                return objectCodec.treeToValue(jsonNode, CatalogEntity.class);
            }

            return objectCodec.treeToValue(jsonNode, ViewEntity.class);
        }
    }
}
