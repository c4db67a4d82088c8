/*
 * An entity definition identified by a catalog id. EntityDefinition.Deserializer picks it when the
 * JSON object has "catalogId". Its Builder adds that key to the properties shared through
 * EntityDefinitionBuilder.
 */
package com.esri.insights.ads;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@JsonDeserialize(builder = CatalogEntity.Builder.class)
public class CatalogEntity extends EntityDefinition {
    private final String catalogId;

    public CatalogEntity(CatalogEntity.Builder builder) {
        super(builder);
        this.catalogId = builder.catalogId;
    }

    @JsonProperty("catalogId")
    public String getCatalogId() {
        return this.catalogId;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder
    public static class Builder extends EntityDefinition.EntityDefinitionBuilder {
        private String catalogId = null;

        @JsonProperty("catalogId")
        public CatalogEntity.Builder withCatalogId(String catalogId) {
            this.catalogId = catalogId;

            return this;
        }

        /**
         * Declared to return the base type, though the object it creates is always a
         * CatalogEntity.
         */
        @Override
        public EntityDefinition build() {
            return new CatalogEntity(this);
        }
    }
}
