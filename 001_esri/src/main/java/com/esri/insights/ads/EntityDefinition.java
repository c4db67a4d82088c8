/*
 * Base type for the entity an analytic view draws from: its name, key fields, parent key fields,
 * related entities, operator, type and filter. Deserializer picks CatalogEntity or ViewEntity from
 * the keys in the JSON, and each subclass builds through a subclass of EntityDefinitionBuilder
 * whose values the constructor takes over. Related entities are themselves EntityDefinition
 * values, so nested entities go through the same Deserializer and can nest to any depth. Values
 * are fixed once built, and the list getters return new lists.
 */
package com.esri.insights.ads;

import com.esri.insights.ads.filter.Filter;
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
@JsonDeserialize(using = EntityDefinition.Deserializer.class)
public abstract class EntityDefinition {
    private final String name;
    private final List<String> keyFields;
    private final List<String> parentKeyFields;
    private final List<EntityDefinition> relatedEntities;
    private final String operator;
    private final String type;
    private final Filter filter;

    /**
     * The three builder lists are copied with new ArrayList, so later builder calls do not reach
     * this entity; the builder starts each list empty, so an entity built without those setters
     * gets empty lists.
     */
    public EntityDefinition(EntityDefinitionBuilder builder){
        this.name = builder.name;
        this.keyFields = new ArrayList<>(builder.keyFields);
        this.parentKeyFields = new ArrayList<>(builder.parentKeyFields);
        this.relatedEntities = new ArrayList<>(builder.relatedEntities);
        this.operator = builder.operator;
        this.type = builder.type;
        this.filter = builder.filter;
    }

    public String getName() {
        return name;
    }

    public List<String> getKeyFields() {
        return new ArrayList<>(keyFields);
    }

    public List<String> getParentKeyFields() {
        return new ArrayList<>(parentKeyFields);
    }

    public List<EntityDefinition> getRelatedEntities() {
        return new ArrayList<>(relatedEntities);
    }

    public String getOperator() {
        return operator;
    }

    public String getType() {
        return type;
    }

    public Filter getFilter() {
        return filter;
    }

    /**
     * Package-private, so code outside this package builds entities only through public subclasses
     * such as CatalogEntity.Builder. Its setters return this base type rather than the subclass,
     * so subclass setters must come first in a chain.
     */
    static abstract class EntityDefinitionBuilder {
        private String name;
        private List<String> keyFields = new ArrayList<>();
        private List<String> parentKeyFields = new ArrayList<>();
        private List<EntityDefinition> relatedEntities = new ArrayList<>();
        private String operator;
        private String type;
        private Filter filter;

        public EntityDefinitionBuilder withName(String name){
            this.name = name;
            return this;
        }

        public EntityDefinitionBuilder withKeyFields(List<String> keyFields){
            this.keyFields = ListUtils.newList(keyFields);
            return this;
        }

        public EntityDefinitionBuilder withParentKeyFields(List<String> parentKeyFields){
            this.parentKeyFields = ListUtils.newList(parentKeyFields);
            return this;
        }

        public EntityDefinitionBuilder withRelatedEntities(List<EntityDefinition> relatedEntities){
            this.relatedEntities = ListUtils.newList(relatedEntities);
            return this;
        }

        public EntityDefinitionBuilder withOperator(String operator){
            this.operator = operator;
            return this;
        }

        public EntityDefinitionBuilder withType(String type){
            this.type = type;
            return this;
        }

        public EntityDefinitionBuilder withFilter(Filter filter){
            this.filter = filter;
            return this;
        }

        public abstract EntityDefinition build();
    }

    /**
     * Reads the object as a tree to test its keys: an object with "catalogId" becomes a
     * CatalogEntity and every other object a ViewEntity, so no key is needed to reach ViewEntity.
     */
    public static class Deserializer extends JsonDeserializer<EntityDefinition> {
        @Override
        public EntityDefinition deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
            ObjectCodec objectCodec = jsonParser.getCodec();
            JsonNode jsonNode = jsonParser.readValueAsTree();
            if (jsonNode.has("catalogId")) {
                return objectCodec.treeToValue(jsonNode, CatalogEntity.class);
            }

            return objectCodec.treeToValue(jsonNode, ViewEntity.class);
        }
    }
}
