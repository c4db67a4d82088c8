/*
 * Middle layer for fields drawn from an entity. It adds the entity's name and a getSource that
 * returns the source id matching the concrete subclass. EntityFieldBuilder extends
 * AdsField.Builder with withEntityName and keeps the self-typed chaining.
 */
package com.esri.insights.ads;

import com.esri.insights.api.InsightsException;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class EntityField extends AdsField {

    private final String entityName;


    protected EntityField(EntityFieldBuilder builder) {
        super(builder);
        this.entityName = builder.entityName;
    }

    @JsonIgnore
    public String getSource() {
        if (this instanceof ViewField) {
            return ((ViewField) this).getFieldId();
        } else if (this instanceof CatalogField) {
            return ((CatalogField) this).getCatalogId();
        }

        throw InsightsException.unknown("Invalid field type");
    }

    @JsonProperty("entityName")
    public String getEntityName() {
        return entityName;
    }

    public abstract static class EntityFieldBuilder<T extends EntityFieldBuilder<T>> extends AdsField.Builder<T> {
        private String entityName;

        @JsonProperty("entityName")
        public T withEntityName(String entityName) {
            this.entityName = entityName;

            return self();
        }
    }
}
