/*
 * Entity field whose source is named by a catalog id; AdsField.Deserializer picks it when the JSON
 * has "catalogId" but no "expression". Its builder extends EntityFieldBuilder, so the entity name
 * and the common field values come from inherited setters, and EntityField.getSource returns the
 * catalog id for this type.
 */
package com.esri.insights.ads;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@JsonDeserialize(builder = CatalogField.CatalogFieldBuilder.class)
public class CatalogField extends EntityField {
    private final String catalogId;

    public CatalogField(CatalogFieldBuilder builder) {
        super(builder);
        this.catalogId = builder.catalogId;
    }

    public String getCatalogId() {
        return catalogId;
    }

    @JsonPOJOBuilder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CatalogFieldBuilder extends EntityFieldBuilder<CatalogFieldBuilder> {
        /**
         * Stays null when withCatalogId is never called.
         */
        private String catalogId = null;

        public CatalogFieldBuilder withCatalogId(String catalogId) {
            this.catalogId = catalogId;
            return this;
        }

        @Override
        public CatalogFieldBuilder self() {
            return this;
        }

        @Override
        public CatalogField build() {
            return new CatalogField(this);
        }
    }
}
