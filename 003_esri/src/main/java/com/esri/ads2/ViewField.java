/*
 * Pairs a view field name with the ViewFieldInfo of the nested-view field it reads and with its
 * entity. Both fieldInfo() and getFieldInfo() return that info, so the inherited getters fall back
 * to the referenced field's properties.
 */
package com.esri.ads2;

import com.esri.ads.dialect.IFieldInfo;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IViewField;

/**
 * A view field that reads a field of a nested view.
 */
public class ViewField extends EntityTreeField implements IViewField {

    private final ViewFieldInfo fieldInfo;
    private final IEntity entity;

    public ViewField(ViewFieldInfo fieldInfo, IEntity entity, String name) {
        super(name);
        this.fieldInfo = fieldInfo;
        this.entity = entity;
    }

    @Override
    protected IFieldInfo fieldInfo() {
        return fieldInfo;
    }

    @Override
    public IFieldInfo getFieldInfo() {
        return fieldInfo;
    }

    @Override
    public IEntity getEntity() {
        return entity;
    }
}
