/*
 * Entity definition that points to a catalog entry by id; EntityDefinition.Deserializer picks it
 * for any object with a "catalogId" key. Jackson fills the builder through its with-prefixed
 * setters, and build passes the builder to the constructor.
 */
package com.esri.insights.ads;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = CatalogEntity.Builder.class)
public class CatalogEntity extends EntityDefinition {
    private final String catalogId;

    public CatalogEntity(Builder builder) {
        super(builder);
        this.catalogId = builder.catalogId;
    }

    public String getCatalogId() {
        return catalogId;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Builder extends EntityDefinitionBuilder {
        private String catalogId = null;

        /**
         * Returns this Builder, but the inherited setters return the base builder type, so in a
         * chain withCatalogId must come before them.
         */
        public Builder withCatalogId(String catalogId){
            this.catalogId = catalogId;
            return this;
        }

        @Override
        public EntityDefinition build() {
            return new CatalogEntity(this);
        }
    }
}
