/*
 * A field taken from an entity and identified by a catalog id. AdsField.Deserializer picks it when
 * the JSON has "catalogId" but no "expression". EntityField.getSource returns that catalog id for
 * it.
 */
package com.esri.insights.ads;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@JsonDeserialize(builder = CatalogField.CatalogFieldBuilder.class)
public class CatalogField extends EntityField {

    /**
     * Read from "catalogId". Its presence in the JSON is what routed the object to this class.
     */
    private final String catalogId;

    public CatalogField(CatalogField.CatalogFieldBuilder builder) {
        super(builder);

        this.catalogId = builder.catalogId;
    }

    @JsonProperty("catalogId")
    public String getCatalogId() {
        return catalogId;
    }

    @JsonPOJOBuilder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CatalogFieldBuilder extends EntityField.EntityFieldBuilder<CatalogField.CatalogFieldBuilder> {
        private String catalogId = null;

        @JsonProperty("catalogId")
        public CatalogField.CatalogFieldBuilder withCatalogId(String catalogId) {
            this.catalogId = catalogId;

            return this;
        }

        /**
         * Returning this binds T, so inherited calls such as withName and withEntityName still
         * return CatalogFieldBuilder and can be followed by withCatalogId.
         */
        @Override
        public CatalogField.CatalogFieldBuilder self() {
            return this;
        }

        @Override
        public CatalogField build() {
            return new CatalogField(this);
        }
    }
}
