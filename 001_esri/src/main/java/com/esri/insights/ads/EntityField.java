/*
 * Field tied to a named entity, the shared parent of view and catalog fields.
 */
package com.esri.insights.ads;

import com.esri.insights.api.InsightsException;

public abstract class EntityField extends AdsField {
    private final String entityName;

    protected EntityField(EntityFieldBuilder builder) {
        super(builder);
        this.entityName = builder.entityName;
    }

    /**
     * Returns what identifies the field's source: the field id for a ViewField, the catalog id for
     * a CatalogField; any other subclass throws an InsightsException with "Invalid field type".
     */
    public String getSource() {
        if (this instanceof ViewField) {
            return ((ViewField) this).getFieldId();
        } else if (this instanceof CatalogField) {
            return ((CatalogField) this).getCatalogId();
        }
        throw InsightsException.unknown("Invalid field type");
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Adds the entity name setter to the self-typed field builder.
     */
    public static abstract class EntityFieldBuilder<T extends EntityFieldBuilder<T>> extends Builder<T> {
        private String entityName;

        public T withEntityName(String entityName) {
            this.entityName = entityName;
            return (T) self();
        }
    }
}
