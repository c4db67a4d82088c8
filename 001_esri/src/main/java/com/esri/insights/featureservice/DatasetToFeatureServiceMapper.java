/*
 * Works out which layers and tables a feature service exposes for a dataset, and the id of each.
 * An entity type with at least one visible geometry field becomes one layer per such field. An
 * entity type with none becomes a table, but only if it keeps at least one visible non-geometry
 * field. The constructor passes one AtomicInteger to createLayers and then to createTables, so
 * every layer id comes before every table id. Field overrides, keyed by field name, hide fields.
 * The object id field is an integer single key field when one exists, and a generated unique name
 * otherwise.
 */
package com.esri.insights.featureservice;

import com.esri.insights.FeatureServicePublisher;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.EntityTypeUtil;
import com.esri.insights.api.analysis.EsriUnit;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.FeatureLayerDescription;
import com.esri.insights.api.featurelayer.FeatureServiceDescription;
import com.esri.insights.api.utils.StreamUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Maps {@link EntityType}s to Feature Layers.
 * <p>
 * Determines what's on the list of layers and under what id:
 *  <li>EntityTypes with geometry are mapped to Feature Layers
 *  <li>EntityTypes without geometry are mapped to Feature Tables
 *  <li>Layers get ids before tables, each in the order of the entity types
 * <p>
 */
public final class DatasetToFeatureServiceMapper {
  /**
   * Base for generated object id names, which become "objectid_<layerId>" with an extra "_<n>"
   * when that name already exists.
   */
  private static final String DEFAULT_OID_FIELD_NAME = "objectid";

  private final List<FeatureLayerDescription> layers;
  private final List<FeatureLayerDescription> tables;
  private final FeatureServiceDescription featureServiceDescription;


  public DatasetToFeatureServiceMapper(Dataset dataset,
                                       List<Integer> entityTypeIndexes,
                                       List<FeatureServicePublisher.FieldOverride> fieldOverrides) {
    List<EntityType> entityTypes = dataset.getEntityTypes();

    // An empty index list means every entity type is used. Otherwise entity types are taken by
    // index in the given order, so a repeated index repeats a type, and an out-of-range index
    // makes List.get throw.
    if (!entityTypeIndexes.isEmpty()) {
      entityTypes = entityTypeIndexes.stream().map(entityTypes::get).collect(Collectors.toList());
    }

    final Map<String, FeatureServicePublisher.FieldOverride> fieldOverrideMap =
            fieldOverrides.stream().collect(StreamUtils.toLinkedMap(FeatureServicePublisher.FieldOverride::getField, f -> f));

    // The layers must be created before the tables because both draw from this counter. For
    // example, entity types A (two geometry fields), B (no geometry) and C (one geometry field)
    // give layers A=0, A=1, C=2 and table B=3.
    AtomicInteger layerId = new AtomicInteger(0);
    layers = createLayers(dataset, entityTypes, fieldOverrideMap, layerId);
    tables = createTables(dataset, entityTypes, fieldOverrideMap, layerId);
    featureServiceDescription = createFeatureServiceDescription(dataset, layers, tables);
  }

  public static List<FeatureLayerDescription> createLayers(Dataset dataset,
                                                           Iterable<EntityType> entityTypes,
                                                           Map<String, FeatureServicePublisher.FieldOverride> fieldOverrides,
                                                           AtomicInteger layerId) {
    List<FeatureLayerDescription> layers = new ArrayList<>();
    // Built over all of the dataset's entity types and relationships, not only the selected ones,
    // so related fields are resolved against the whole dataset.
    EntityTypeUtil entityTypeUtil = new EntityTypeUtil(dataset.getEntityTypes(), dataset.getRelationships());

    for (EntityType entityType : entityTypes) {
      List<Field> fields = entityType.getFields();
      // A geometry field counts only if no override hides it. An entity type whose geometry fields
      // are all hidden is skipped here and handled as a table.
      List<Field> geometryFields = fields.stream()
              .filter(f ->  {
                if (f.getType() == FieldType.GEOMETRY) {
                  FeatureServicePublisher.FieldOverride fieldOverride = fieldOverrides.get(f.getName());
                  return fieldOverride == null || !fieldOverride.isHide();
                }

                return false;
              })
              .collect(Collectors.toList());
      if (geometryFields.isEmpty()) {
        continue;
      }

      List<Field> relatedFields = entityTypeUtil.getRelatedFields(entityType);
      // Attribute fields leave out every geometry field, since each layer carries exactly one
      // geometry through withGeometryFieldName. They also leave out fields that an override hides.
      List<Field> layerFields = relatedFields.stream().filter(f -> {
        if (f.getType() == FieldType.GEOMETRY) {
          return false;
        }

        FeatureServicePublisher.FieldOverride fieldOverride = fieldOverrides.get(f.getName());
        return fieldOverride == null || !fieldOverride.isHide();
      }).collect(Collectors.toList());
      // Makes one layer per visible geometry field. Each layer shares the same attribute fields
      // and entity type but gets its own id, extent and geometry type.
      for (Field geometryField : geometryFields) {
        int id = layerId.getAndIncrement();
        layers.add(new FeatureLayerDescription.Builder()
                .withDatasetFields(layerFields)
                .withObjectIdField(getOidFieldName(entityType, dataset.getFields(), id))
                .withId(id)
                .withName(dataset.getName())
                .withEntityType(entityType)
                .withExtent(geometryField.getExtent())
                .withGeometryType(geometryField.getGeometryType())
                .withGeometryFieldName(geometryField.getName())
                .build());
      }
    }

    return layers;
  }

  public static FeatureServiceDescription createFeatureServiceDescription(Dataset dataset,
                                                                          Collection<FeatureLayerDescription> layers,
                                                                          Collection<FeatureLayerDescription> tables) {
    // The dataset name is used for both descriptions, and units are fixed to meters by getUnits.
    return new FeatureServiceDescription.Builder()
            .withDescription(dataset.getName())
            .withServiceDescription(dataset.getName())
            .withUnits(getUnits())
            .withTables(tables.stream().map(FeatureServiceDescription.Layer::new).collect(Collectors.toList()))
            .withLayers(layers.stream().map(FeatureServiceDescription.Layer::new).collect(Collectors.toList()))
            .build();
  }

  private static EsriUnit getUnits() {
    return EsriUnit.METERS;
  }

  public static List<FeatureLayerDescription> createTables(Dataset dataset,
                                                           Iterable<EntityType> entityTypes,
                                                           Map<String, FeatureServicePublisher.FieldOverride> fieldOverrides,
                                                           AtomicInteger layerId) {
    List<FeatureLayerDescription> tables = new ArrayList<>();
    EntityTypeUtil entityTypeUtil = new EntityTypeUtil(dataset.getEntityTypes(), dataset.getRelationships());
    for (EntityType entityType : entityTypes) {
      List<Field> fields = entityType.getFields();
      // This is the same visibility test as in createLayers, so each entity type ends up as a
      // layer or a table, never both.
      long geometryFields = fields.stream()
              .filter(f ->  {
        if (f.getType() == FieldType.GEOMETRY) {
          FeatureServicePublisher.FieldOverride fieldOverride = fieldOverrides.get(f.getName());
          return fieldOverride == null || !fieldOverride.isHide();
        }

        return false;
      }).count();
      if (geometryFields > 0) {
        continue;
      }

      List<Field> relatedFields = entityTypeUtil.getRelatedFields(entityType);
      List<Field> tableFields = relatedFields.stream().filter(f -> {
        if (f.getType() == FieldType.GEOMETRY) {
          return false;
        }

        FeatureServicePublisher.FieldOverride fieldOverride = fieldOverrides.get(f.getName());
        return fieldOverride == null || !fieldOverride.isHide();
      }).collect(Collectors.toList());
      // An entity type with no visible attribute fields produces no table and uses up no id.
      if (!tableFields.isEmpty()) {
        int id = layerId.getAndIncrement();
        tables.add(new FeatureLayerDescription.Builder()
                .withDatasetFields(tableFields)
                .withObjectIdField(getOidFieldName(entityType, dataset.getFields(), id))
                .withId(id)
                .withName(dataset.getName())
                .withEntityType(entityType)
                .build());
      }
    }

    return tables;
  }

  /**
   * Reuses the key field only when there is exactly one key name and a dataset field with that
   * name has an integer type. For example, keys ["id"] with an integer "id" field give "id", while
   * keys ["a","b"] or a text "id" field give a generated name.
   */
  private static String getOidFieldName(EntityType entityType, List<Field> datasetFields, int layerId) {
    List<String> keyFieldsNames = entityType.getKeyFieldNames();
    if (keyFieldsNames.size() == 1) {
      String keyFieldName = keyFieldsNames.get(0);
      for (Field f : datasetFields) {
        if (keyFieldName.equals(f.getName())) {
          if (f.getType().isInteger()) {
            return f.getName();
          }
        }
      }

    }
    return getUniqueOidFieldName(datasetFields, layerId);
  }

  /**
   * If there is no single key field for feature layer we need to create an oid field.
   * We can't add the oid field to already existing field so we need to create unique name
   */
  private static String getUniqueOidFieldName(List<Field> fields, int layerId) {
    // Names are checked against the dataset's fields, not only the entity type's fields.
    List<String> fieldNames = fields.stream()
            .map(Field::getName)
            .collect(Collectors.toList());
    String oidFieldName = DEFAULT_OID_FIELD_NAME + "_" + layerId;
    // For layer 2, "objectid_2" is tried first. If that name is taken, "objectid_2_0" is tried,
    // then "objectid_2_1", and so on. The list is finite, so the loop ends.
    for (int i = 0; fieldNames.contains(oidFieldName); i++) {
      oidFieldName = DEFAULT_OID_FIELD_NAME + "_" + layerId + "_" + i;
    }
    return oidFieldName;
  }

  public List<FeatureLayerDescription> getLayers() {
    // Returns a new list each time, so callers can't change the mapper's own list. The description
    // objects in it are shared.
    return new ArrayList<>(layers);
  }

  public List<FeatureLayerDescription> getTables() {
    return new ArrayList<>(tables);
  }

  public FeatureServiceDescription getFeatureServiceDescription() {
    return featureServiceDescription;
  }

  /**
   * Layers are searched before tables. Returns null when no layer or table has the id.
   */
  public FeatureLayerDescription getLayerById(Integer layerId) {
    for (FeatureLayerDescription l : layers) {
      if (l.getId() == layerId) {
        return l;
      }
    }

    for (FeatureLayerDescription t : tables) {
      if (t.getId() == layerId) {
        return t;
      }
    }

    return null;
  }
}
