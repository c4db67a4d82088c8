/*
 * Describes a view's geometry as a geometry column of a catalog entity: the column's info, the
 * entity that holds it, the entity fields used as keys, and a mapping from extent parts to entity
 * fields. All values are fixed at construction and returned as given. Name, alias and type
 * handling come from EntityTreeField, which falls back to the catalog field info.
 */
package com.esri.ads2;

import com.esri.ads.dialect.IFieldInfo;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.esriExtentField;
import com.esri.ads2.deserialize.GeometryFieldDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;
import java.util.Map;

/**
 * The geometry of a view: a geometry column of an entity, joined to the view's rows on the key
 * fields, with optional columns holding each feature's extent.
 */
@JsonDeserialize(using = GeometryFieldDeserializer.class)
public class GeometryField extends EntityTreeField implements IGeometryField {

    /**
     * Returned both through fieldInfo(), which drives the inherited property fallbacks, and
     * through getFieldInfo() with its catalog type.
     */
    private final CatalogFieldInfo fieldInfo;
    private final IEntity entity;
    /**
     * The list and the map are stored as given, not copied, so a caller that holds them sees the
     * same objects that the getters return.
     */
    private final List<IEntityField> keyFields;
    private final Map<esriExtentField, IEntityField> extentFields;

    public GeometryField(CatalogFieldInfo fieldInfo, IEntity entity, String name,
                         List<IEntityField> keyFields, Map<esriExtentField, IEntityField> extentFields) {
        super(name);
        this.fieldInfo = fieldInfo;
        this.entity = entity;
        this.keyFields = keyFields;
        this.extentFields = extentFields;
    }

    @Override
    protected IFieldInfo fieldInfo() {
        return fieldInfo;
    }

    @Override
    public CatalogFieldInfo getFieldInfo() {
        return fieldInfo;
    }

    @Override
    public IEntity getEntity() {
        return entity;
    }

    @Override
    public List<IEntityField> getKeyFields() {
        return keyFields;
    }

    @Override
    public Map<esriExtentField, IEntityField> getExtentFields() {
        return extentFields;
    }
}
