/*
 * Base for datasets whose fields can span several entities, each stored by id in the inherited
 * entities map. Entities are added as they are or built from an id, a query and a key field.
 * Fields are built as FieldImpl and linked to entity ids, each geometry field to one. Lookups go
 * from a geometry field to its linked entity and from that entity to its key field, using
 * StreamUtils.exactlyOne to reject several matches.
 */
package com.esri.insights.datasets;

import com.esri.insights.FeatureLayer;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.enums.esriGeometryType;
import com.esri.insights.utils.StreamUtils;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

abstract class MultiDatasetImpl extends QueryableDatasetImpl<Dataset.Field.Multi> implements MultiDataset {

    @SuppressWarnings("unchecked")
    MultiDatasetImpl(@JsonProperty("id") String id,
                     @JsonProperty("name") String name,
                     @JsonProperty("fields") List<Field.Multi> fields,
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
        super(id, name, fields, flatViewEntity, entities, created, progress, error, warnings,
                state, requiredItems, usageIds, managedEntities, workspace);
    }

    @Override
    public Entity getEntity(String id) {
        return entities.get(id);
    }

    @Override
    public void addEntity(Entity entity) {
        // Stored under the entity's own id; an entity whose id is already in the map replaces the
        // earlier one.
        entities.put(entity.getId(), entity);
    }

    @Override
    public Entity addEntity(String id, FeatureLayerQuery featureLayer, String keyField) {
        // The id argument is both the map key and the entity's id, so getEntityIds agrees with the
        // keys for entities added this way; the service definition starts null.
        EntityImpl entity = new EntityImpl(id, keyField, featureLayer);
        entities.put(id, entity);
        return entity;
    }

    @Override
    public Dataset.GeometryField.Multi addField(String name, String alias, esriGeometryType geometryType, FeatureLayer.Extent extent, String entity) {
        // Geometry fields start linked to one entity, in a mutable HashSet, so later associate and
        // disassociate calls work; role, internal name and child fields stay null.
        FieldImpl field = new FieldImpl(
                name,
                null,
                alias,
                esriFieldType.esriFieldTypeGeometry,
                null,
                geometryType,
                extent,
                Sets.newHashSet(entity),
                null);
        addField(field);
        return field;
    }

    @Override
    public Field.Multi addField(String name, String alias, esriFieldType type, String entity) {
        // Wraps the single entity id in a mutable ArrayList and delegates to the collection
        // overload.
        return addField(name, alias, type, Lists.newArrayList(entity));
    }

    @Override
    public Field.Multi addField(String name, String alias, esriFieldType type, Collection<String> entities) {
        // The entities collection is stored as given, not copied, so it must be modifiable for
        // associateWithEntity, and the caller's later changes to it show through.
        FieldImpl field = new FieldImpl(
                name,
                null,
                alias,
                type,
                null,
                null,
                null,
                entities,
                null);
        addField(field);
        return field;
    }

    @Override
    public Collection<String> getEntityIds() {
        // Ids are read from the entity objects, not from the map keys; the two can differ if an
        // entity is stored under a key other than its own id.
        return entities.values().stream().map(Entity::getId).collect(Collectors.toList());
    }

    @Override
    public Field getKeyFieldForGeometry(Field.Multi geometryField) {
        // Finds every entity linked to the geometry field, takes each one's key field name,
        // reduces them with StreamUtils.exactlyOne, then resolves the result with getField. Two
        // linked entities that share a key field name still give two elements, because the names
        // are not deduplicated first.
        return getField(
                getEntities().values().stream()
                        .filter(e -> geometryField.isAssociatedWithEntity(e.getId()))
                        .map(Entity::getKeyField)
                        .collect(StreamUtils.exactlyOne(() -> new RuntimeException("multiple key fields for geometry")))
        );
    }

    @Override
    public Entity getEntityForGeometry(Field.Multi geometryField) {
        return getEntities().values().stream()
                .filter(e -> geometryField.isAssociatedWithEntity(e.getId()))
                .collect(StreamUtils.exactlyOne(() -> new RuntimeException("multiple entities for geometry")));
    }

    @Override
    public List<String> getEntitiesWithKeyField(String keyField) {
        // Calls equals on each entity's key field, so any entity with a null key field throws
        // NullPointerException.
        return entities.values().stream()
                .filter(e -> e.getKeyField().equals(keyField))
                .map(Entity::getId)
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, Entity> getEntities() {
        // Returns the live map, so changes made by callers alter this dataset's entities.
        return entities;
    }

}
