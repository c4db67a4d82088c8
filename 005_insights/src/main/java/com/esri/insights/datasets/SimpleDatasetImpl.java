/*
 * Base for datasets whose data sits in one entity keyed "e0". Service definition, feature layer
 * query and key field are all read from and written to that entity, which getEntity creates and
 * stores on first use. The field factories give each new field the entity list ["e0"]. The
 * addField helpers build a field through createField and then pass it to addField(Field), so a
 * subclass override of that method, such as the key-field rule in RemoteDatasetImpl, also applies
 * to fields added this way. The constructor forwards every JSON property to QueryableDatasetImpl
 * unchanged.
 */
package com.esri.insights.datasets;

import com.esri.insights.FeatureLayer;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.enums.fieldRole;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class SimpleDatasetImpl extends QueryableDatasetImpl<Dataset.Field.Simple> implements SimpleDataset {

    SimpleDatasetImpl(
            @JsonProperty("id") String id,
            @JsonProperty("name") String name,
            @JsonProperty("fields") List<Field.Simple> fields,
            @JsonProperty("flatViewEntity") String flatViewEntity,
            @JsonProperty("entities") Map<String, Entity> entities,
            @JsonProperty("created") Long created,
            @JsonProperty("progress") Integer progress,
            @JsonProperty("error") Error error,
            @JsonProperty("warnings") List<Warning> warnings,
            @JsonProperty("state") State state,
            @JsonProperty("requiredItems") Collection<RequiredItem> requiredItems,
            @JsonProperty("usageIds") Collection<String> usageIds,
            @JsonProperty("managedEntities") Set<String> managedEntities,
            @JacksonInject Workspace workspace) {

        super(id, name, fields, flatViewEntity, entities, created, progress, error, warnings, state, requiredItems, usageIds, managedEntities, workspace);
    }

    @Override
    public String getServiceDefinition() {
        return getEntity().getServiceDefinition();
    }

    @Override
    public void setServiceDefinition(String serviceDefinition) {
        getEntity().setServiceDefinition(serviceDefinition);
    }

    @Override
    public FeatureLayerQuery getFeatureLayerQuery() {
        return getEntity().getFeatureLayer();
    }

    @Override
    public void setFeatureLayerQuery(FeatureLayerQuery featureLayerQuery) {
        getEntity().setFeatureLayer(featureLayerQuery);
    }

    @JsonIgnore
    protected Entity getEntity() {
        // Even a getter changes the dataset, because a missing "e0" entity is created with null
        // remaining arguments and put into the map; entities must be non-null and mutable.
        Entity entity = entities.get("e0");
        if (entity == null) {
            entity = new EntityImpl("e0", null, null);
            entities.put("e0", entity);
        }
        return entity;
    }

    @Override
    public Field.Simple getKeyField() {
        String keyField = getEntity().getKeyField();
        // Throws instead of returning null when no key name is set, so callers that can't be sure
        // should check hasKeyField first.
        if (keyField == null) {
            throw new RuntimeException("no key field");
        }
        return getField(keyField);
    }

    @Override
    public void setKeyField(String field) {
        getEntity().setKeyField(field);
    }

    @Override
    public boolean hasKeyField() {
        return getEntity().getKeyField() != null;
    }

    @Override
    public Field.Simple createField(String name, String alias, esriFieldType type) {
        // Only name, alias, type and the "e0" entity list are set; role and other attributes stay
        // null.
        return new FieldImpl(name, null, alias, type, null, null, null, ImmutableList.of("e0"), null);
    }

    @Override
    public GeometryField.Simple createField(String name, String alias, esriGeometryType type, FeatureLayer.Extent extent) {
        return new FieldImpl(name, null, alias, esriFieldType.esriFieldTypeGeometry, null, type, extent, ImmutableList.of("e0"), null);
    }

    @Override
    public Field.Simple createField(Field fromField) {
        return SingleEntity.createFieldFrom(fromField);
    }

    @Override
    public Field.Simple addField(String name, String alias, esriFieldType type) {
        // Same as the role overload with a null role.
        return addField(name, alias, type, null);
    }

    @Override
    public GeometryField.Simple addField(String name, String alias, esriGeometryType type, FeatureLayer.Extent extent) {
        GeometryField.Simple geometryField = createField(name, alias, type, extent);
        addField(geometryField);
        return geometryField;
    }

    @Override
    public Field.Simple addField(String name, String alias, esriFieldType type, fieldRole role) {
        // The cast holds because createField(String, String, esriFieldType) here builds a
        // FieldImpl; a subclass overriding it to return another type would make this throw
        // ClassCastException. Role is set before addField so any override sees the finished field.
        FieldImpl field = (FieldImpl) createField(name, alias, type);
        field.role = role;
        addField(field);
        return field;
    }
}
