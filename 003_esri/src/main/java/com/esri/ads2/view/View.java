/*
 * Holds a view's entity, its own copy of the field list, its geometry field, its id and its row
 * and group filters, and answers the IView queries from them. The OID lookups scan the fields in
 * list order for the first field typed OID, and getOIDFieldName turns a missing one into an error
 * naming the view. contains walks the entity tree depth-first through every relationship, handing
 * any entity that wraps a view to that view's own contains, so nested views are searched to any
 * depth.
 */
package com.esri.ads2.view;

import com.esri.ads.dialect.esriFieldType;
import com.esri.ads.dialect.featurelayer.IEntity;
import com.esri.ads.dialect.featurelayer.IEntityRelationship;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.IViewEntity;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.esriEntityRelationshipType;
import com.esri.ads2.Entity;
import com.esri.ads2.GeometryField;
import com.esri.ads2.deserialize.ViewDeserializer;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

/**
 * A view over an entity tree: its fields, its geometry field and the filters on its rows and on
 * its groups. The geometry field stands apart from the fields; a field may read the same column.
 */
@JsonDeserialize(using = ViewDeserializer.class)
public class View implements IView {

    private final Entity entity;
    private final List<IField> fields;
    private final GeometryField geometryField;
    private String id;
    private ICondition whereFilter;
    private ICondition havingFilter;

    public View(Entity entity, List<IField> fields, GeometryField geometryField) {
        this.entity = entity;
        // The list is copied, so later changes to the caller's list do not reach the view;
        // getFields hands out this copy itself, not a further one. A null list throws
        // NullPointerException here.
        this.fields = new ArrayList<>(fields);
        this.geometryField = geometryField;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setWhereFilter(ICondition whereFilter) {
        this.whereFilter = whereFilter;
    }

    @Override
    public IEntity getEntity() {
        return entity;
    }

    @Override
    public ICondition getWhereFilter() {
        return whereFilter;
    }

    @Override
    public ICondition getHavingFilter() {
        return havingFilter;
    }

    @Override
    public List<IField> getFields() {
        return fields;
    }

    @Override
    public IGeometryField getGeometryField() {
        return geometryField;
    }

    /**
     * The first field typed OID, or null.
     */
    @Override
    public IField getObjectIdField() {
        // With two fields typed OID, the one earlier in the list wins; with none, the result is
        // null and getOIDFieldName throws.
        return fields.stream().filter(f -> f.getType() == esriFieldType.esriFieldTypeOID).findFirst().orElse(null);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getOIDFieldName() {
        IField oidField = getObjectIdField();
        if (oidField == null) {
            // The message uses id as it stands, so a view whose setId was never called is reported
            // as "view null".
            throw new ADSInternalException(MessageCodes.GENERAL_ERROR, "view " + id + " has no OID field");
        }
        return oidField.getName();
    }

    /**
     * True when a relationship of that type joins entities anywhere in the entity tree, nested
     * views included.
     */
    @Override
    public boolean contains(esriEntityRelationshipType type) {
        return contains(entity, type);
    }

    private static boolean contains(IEntity entity, esriEntityRelationshipType type) {
        // A view entity is searched through its view's contains, which starts again at that view's
        // own entity, so relationships inside the nested view count as well.
        if (entity instanceof IViewEntity && ((IViewEntity) entity).getView().contains(type)) {
            return true;
        }
        for (IEntityRelationship relationship : entity.getEntityRelationships()) {
            // The search stops at the first hit: for an entity with relationships A (another type,
            // whose entity has a relationship of the wanted type) and B, A's subtree answers true
            // and B is never visited.
            if (relationship.getType() == type || contains(relationship.getEntity(), type)) {
                return true;
            }
        }
        return false;
    }
}
