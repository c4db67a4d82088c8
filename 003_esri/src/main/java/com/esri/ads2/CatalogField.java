/*
 * Ties a view field name to a catalog column's info and to the entity it belongs to, both fixed at
 * construction.
 */
package com.esri.ads2;

import com.esri.ads.dialect.IFieldInfo;
import com.esri.ads.dialect.featurelayer.ICatalogField;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.relationalcatalog.ICatalogFieldInfo;

/**
 * A view field that reads a column of a catalog entity.
 */
public class CatalogField extends EntityTreeField implements ICatalogField {

    private final ICatalogFieldInfo fieldInfo;
    private final IEntity entity;

    public CatalogField(ICatalogFieldInfo fieldInfo, IEntity entity, String name) {
        super(name);
        this.fieldInfo = fieldInfo;
        this.entity = entity;
    }

    @Override
    protected IFieldInfo fieldInfo() {
        // The base class's protected accessor and the public getFieldInfo return the same object;
        // the public one keeps the narrower catalog type.
        return fieldInfo;
    }

    @Override
    public ICatalogFieldInfo getFieldInfo() {
        return fieldInfo;
    }

    @Override
    public IEntity getEntity() {
        return entity;
    }
}
