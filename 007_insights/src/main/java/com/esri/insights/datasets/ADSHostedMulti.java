/*
 * Publishes one analytic dataset as several entities, each exposed as its own feature layer.
 * getAnalyticDatasetForEntity clones the stored definition and narrows it to one entity's fields.
 * It uses that entity's key field as the unique id (none for the flat view entity) and the first
 * matching location definition as the geometry. refresh renames the dataset, lets
 * synchronizeFields attach any new definition fields to the entity whose distinct key count
 * matches, and records each entity's key field. createFeatureService runs refresh and then the
 * cloning for every entity.
 */
package com.esri.insights.datasets;

import com.esri.insights.ADSFeatureLayer;
import com.esri.insights.FeatureLayer;
import com.esri.insights.FeatureServiceService;
import com.esri.insights.WorkspaceFeatureLayer;
import com.esri.insights.client.Portal;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.tools.ads.FeatureServiceDefinition;
import com.esri.insights.utils.ADSDatasetQueryUtil;
import com.esri.insights.workspace.Workspace;
import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class ADSHostedMulti extends ADSJoinDatasetImpl {

  /**
   * Maps entity id to key field name. It is filled from JSON, then each refresh overwrites the
   * entry for every current entity; entries for ids no longer present remain.
   */
  public final Map<String, String> entityKeyFields = new HashMap<>();
  /**
   * Id of the flat view entity, which may be null. It gets no unique-id fields, is left out of
   * count matching, and is linked to every field that synchronizeFields adds.
   */
  public final String flatViewEntityID;

  @JsonCreator
  public ADSHostedMulti(@JsonProperty("id") String id,
                        @JsonProperty("name") String name,
                        @JsonProperty("fields") List<Field.Multi> fields,
                        @JsonProperty("entities") Map<String, Entity> entities,
                        @JsonProperty("flatViewEntity") String flatViewEntity,
                        @JsonProperty("created") Long created,
                        @JsonProperty("progress") Integer progress,
                        @JsonProperty("error") Error error,
                        @JsonProperty("warnings") List<Warning> warnings,
                        @JsonProperty("state") State state,
                        @JsonProperty("analyticDataset") AnalyticDataset analyticDataset,
                        @JsonProperty("relationalCatologService") String relationalCatalogService,
                        @JsonProperty("keyFields") List<String> keyFields,
                        @JsonProperty("requiredItems") Collection<RequiredItem> requiredItems,
                        @JsonProperty("usageIds") Collection<String> usageIds,
                        @JsonProperty("managedEntities") Set<String> managedEntities,
                        @JacksonInject Workspace workspace,
                        @JsonProperty("entityKeyFields") Map<String, String> entityKeyFields) {
    super(id, name, fields, entities, created, progress, error, warnings, state, analyticDataset, relationalCatalogService, keyFields, requiredItems, usageIds, managedEntities, workspace);
    flatViewEntityID = flatViewEntity;
    // entityKeyFields may be absent from the JSON, in which case the map starts empty.
    if (entityKeyFields != null) {
      this.entityKeyFields.putAll(entityKeyFields);
    }
  }

  @Override
  public Dataset.Type getType() {
    return Type.ADS_MULTI;
  }


  @Override
  public WorkspaceFeatureLayer featureLayerFor(final String entityId, final Portal portal) {
    if (entities.get(entityId).getFeatureLayer() == null) {
      return null; // nothing published for this entity
    }

    AnalyticDataset clone = getAnalyticDatasetForEntity(entityId);
    if (clone == null) {
      return null;
    }

    return new ADSFeatureLayer(getWorkspace(), clone, getId(), 0);
  }

  private AnalyticDataset getAnalyticDatasetForEntity(final String entityId) {
    final AnalyticDataset clone = ADSConfigManager.cloneAnalyticDataset(getAnalyticDataset());
    // The flat view entity gets an empty key; any other entity uses its own single key field as
    // the unique id.
    if (entityId.equals(flatViewEntityID)) {
      clone.uniqueIdFields = Collections.emptyList();
    } else {
      clone.uniqueIdFields = Lists.newArrayList(entities.get(entityId).getKeyField());
    }

    List<String> entityFieldNames = fields.stream()
            .filter(multi -> multi.isAssociatedWithEntity(entityId))
            .map(Field::getName)
            .collect(Collectors.toList());

    clone.fields = clone.fields.stream().filter(field -> entityFieldNames.contains(field.name)).collect(Collectors.toList());
    // The geometry comes from the first location definition whose geo field belongs to the entity,
    // looked up in the already narrowed clone. For an entity with [store, sales, storeGeo],
    // storeGeo is used; an entity with no such field gets a null geometry field.
    clone.geometryField = clone.locationDefinitions.stream()
            .filter(locationDefinition -> entityFieldNames.contains(locationDefinition.geoField))
            .map(locationDefinition -> {
              AnalyticDataset.CatalogField geo = (AnalyticDataset.CatalogField) clone.getField(locationDefinition.geoField);
              return ADSConfigManager.createGeoField(locationDefinition, geo);
            })
            .findFirst()
            .orElse(null);
    return clone;
  }

  @Override
  public void createFeatureService(String serviceName,
                                   final String layerName,
                                   final Workspace workspace,
                                   final FeatureServiceService featureServiceService,
                                   String timeField,
                                   final FeatureLayer.Extent existingExtent,
                                   final boolean real) {
    // refresh and cloning run for every entity, including those skipped below for having no
    // feature layer.
    for (final Entity entity : entities.values()) {
      final String entityId = entity.getId();
      // The clone is taken after refresh, so fields that synchronizeFields adds in this pass are
      // part of it.
      refresh(layerName, workspace, featureServiceService);
      final AnalyticDataset entityAnalyticDataset = getAnalyticDatasetForEntity(entityId);

      if (entity.getFeatureLayer() == null) {
        continue;
      }

      final String url;
      try {
        if (real) {
          // Each entity gets its own definition, built from its narrowed clone with no extent; the
          // non-real path only builds the URL for this entity id. Failures are rethrown unchecked.
          final FeatureServiceDefinition fsd = new FeatureServiceDefinition(entityAnalyticDataset, layerName, null);
          url = featureServiceService.createADSFeatureService(serviceName, fsd.toJSONObject(), workspace.getServiceName());
        } else {
          url = featureServiceService.constructFeatureLayerUrl(this, entityId);
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      entity.setFeatureLayer(new FeatureLayerQuery(url));
    }
  }


  @Override
  public void refresh(final String alias, final Workspace workspace, final FeatureServiceService featureServiceService) {
    setName(alias);
    synchronizeFields();
    // put overwrites, so each entity's current key field replaces any value read from JSON.
    entities.forEach((entityName, entity) -> entityKeyFields.put(entityName, entity.getKeyField()));
  }

  public void synchronizeFields() {
    // New fields are definition fields that are missing from the dataset and are not hidden; when
    // there are none, no count queries run.
    final List<String> adsFields = _analyticDataset.fields.stream().map(field -> field.name).collect(Collectors.toList());
    final List<String> datasetFields = fields.stream().map(Field::getName).collect(Collectors.toList());
    adsFields.removeAll(datasetFields);
    adsFields.removeAll(_analyticDataset.hiddenFields);
    if (!adsFields.isEmpty()) {
      final Map<String, Integer> entityCounts = new LinkedHashMap<>();
      final AnalyticDataset analyticDatasetCopy = ADSConfigManager.cloneAnalyticDataset(_analyticDataset);
      // Counts run on a clone whose unique id is the definition's key field when one is set, so
      // the stored definition is left untouched.
      if (_analyticDataset.keyField != null) {
        analyticDatasetCopy.uniqueIdFields = Arrays.asList(_analyticDataset.keyField.name);
      }
      // Collects distinct key counts per entity, leaving out the flat view entity. The
      // LinkedHashMap keeps entity order, so the first entity with a matching count wins; entities
      // whose count comes back empty take no part.
      for (final Entity entity : entities.values()) {
        if (!entity.getId().equals(flatViewEntityID)) {
          final Optional<Integer> keyFieldCount = ADSDatasetQueryUtil.getFeatureCountDistinct(analyticDatasetCopy, Lists.newArrayList(entity.getKeyField()));
          keyFieldCount.ifPresent(integer -> entityCounts.put(entity.getId(), integer));
        }
      }
      // Example: e1 is keyed on region with 12 distinct values and e2 on store with 340. A new
      // field with 340 distinct values goes to e2, and one with 57 goes to e0.
      for (final String fieldName : adsFields) {
        final Optional<Integer> featureCountDistinct = ADSDatasetQueryUtil.getFeatureCountDistinct(analyticDatasetCopy, Lists.newArrayList(fieldName));
        // default entity unless a distinct count matches an entity's key count
        String targetEntity = "e0";
        if (featureCountDistinct.isPresent()) {
          final Integer featureCount = featureCountDistinct.get();
          for (String entityId : entityCounts.keySet()) {
            final Integer entityCount = entityCounts.get(entityId);
            if (entityCount.equals(featureCount)) {
              targetEntity = entityId;
              break;
            }
          }
        }
        final AnalyticDataset.Field adsField = _analyticDataset.getField(fieldName);
        // The type name must match an esriFieldType constant, or valueOf throws.
        Field.Multi calcField = addField(adsField.name, adsField.alias, esriFieldType.valueOf(ADSConfigManager.getFieldType(adsField)), targetEntity);
        if (this.flatViewEntityID != null) {
          calcField.associateWithEntity(flatViewEntityID);
        }
      }
    }
  }

  public String getKeyFieldByEntity(final String entityName) {
    // Returns null for an entity with no recorded key field.
    return entityKeyFields.get(entityName);
  }
}
