/*
 * Builds feature-service metadata (layers, tables and a service description) from a dataset. The
 * constructor picks the entity types, indexes field overrides by field name, and then runs
 * createLayers before createTables with one shared id counter. As a result, layer ids come first
 * and table ids continue the same sequence. An entity type with at least one visible geometry
 * field yields one layer per such field. Any other entity type yields one table, provided it has a
 * visible non-geometry related field. getOidFieldName chooses each entry's object-id field, and
 * getLayerById searches layers and then tables.
 */
package com.esri.insights.featureservice;

import com.esri.insights.FeatureServicePublisher;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.EntityTypeUtil;
import com.esri.insights.api.analysis.EsriUnit;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.featurelayer.Extent;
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
 * A mapper for transforming an {@link Dataset}(a Insights Dataset) into a feature service.
 */
public final class DatasetToFeatureServiceMapper {

    /**
     * Prefix for generated object-id field names, which getUniqueOidFieldName completes with the
     * layer id and, if needed, a counter.
     */
    private static final String DEFAULT_OID_FIELD_NAME = "objectid";
    private final FeatureServiceDescription featureServiceDescription;

    private final List<FeatureLayerDescription> layers;
    private final List<FeatureLayerDescription> tables;

    /**
     * Create from InsightsDataset using default options. Fields with hide fields will be hidden.
     *
     * @param dataset     the resource to discover Feature Service from
     * @param fieldOverrides field overrides. Only applies for the fields inside this array
     */
    public DatasetToFeatureServiceMapper( Dataset dataset, List<Integer> entityTypeIndexes,
            List<FeatureServicePublisher.FieldOverride> fieldOverrides ) {

        List<EntityType> entityTypes = dataset.getEntityTypes();
        // An empty index list means all entity types; otherwise the types are taken in index
        // order, e.g. [2, 0] yields type 2 and then type 0. An out-of-range index throws, and a
        // repeated index repeats that type.
        if ( !entityTypeIndexes.isEmpty() ) {
            entityTypes =
                    entityTypeIndexes.stream().map(entityTypes::get).collect(Collectors.toList());
        }

        Map<String, FeatureServicePublisher.FieldOverride> fieldOverrideMap = fieldOverrides.stream()
                .collect(StreamUtils.toLinkedMap(FeatureServicePublisher.FieldOverride::getField, f -> f));

        // One counter shared by both builders keeps ids unique across layers and tables.
        final AtomicInteger layerId = new AtomicInteger(0);

        // Layers must be built before tables so that they take the low ids, e.g. two
        // single-geometry types and one plain type give layers 0 and 1 and table 2.
        this.layers = createLayers(dataset, entityTypes, fieldOverrideMap, layerId);
        this.tables = createTables(dataset, entityTypes, fieldOverrideMap, layerId);
        this.featureServiceDescription = createFeatureServiceDescription(dataset, layers, tables);
    }

    /**
     * Creates a layer for each visible geometry field of each entity type that has one, drawing
     * ids from layerId in iteration order.
     */
    public static List<FeatureLayerDescription> createLayers( Dataset dataset,
            Iterable<EntityType> entityTypes,
            Map<String, FeatureServicePublisher.FieldOverride> fieldOverrides,
            AtomicInteger layerId ) {

        final List<FeatureLayerDescription> layers = new ArrayList<>();

        // Built from all of the dataset's entity types and relationships, not just the selected
        // ones, so related fields can come from types that were not selected.
        final EntityTypeUtil entityTypeUtil =
                new EntityTypeUtil(dataset.getEntityTypes(), dataset.getRelationships());

        for ( EntityType entityType : entityTypes ) {
            final List<Field> fields = entityType.getFields();
            // A geometry field is visible when it has no override or its override is not hidden.
            final List<GeometryField<? extends Extent>> geometryFields = fields.stream().filter(f -> {
                if ( f.getType() == FieldType.GEOMETRY ) {
                    final FeatureServicePublisher.FieldOverride fieldOverride =
                            fieldOverrides.get(f.getName());
                    return fieldOverride == null || !fieldOverride.isHide();
                }
                return false;
            }).map(f -> (GeometryField<? extends Extent>) f).collect(Collectors.toList());

            // Types without a visible geometry field are left to createTables, which uses the
            // opposite test.
            if ( geometryFields.isEmpty() ) {
                continue;
            }

            // All layers of this entity type share these attribute fields: related fields that are
            // not geometry and not hidden.
            final List<Field> relatedFields = entityTypeUtil.getRelatedFields(entityType);
            final List<Field> layerFields =
                    relatedFields.stream().filter(f -> {
                        if ( f.getType() == FieldType.GEOMETRY ) {
                            return false;
                        }
                        final FeatureServicePublisher.FieldOverride fieldOverride =
                                fieldOverrides.get(f.getName());
                        return fieldOverride == null || !fieldOverride.isHide();
                    }).collect(Collectors.toList());

            // An entity type with two visible geometry fields yields two layers with the same
            // attributes but separate ids, extents, geometry types and geometry field names; every
            // layer takes the dataset name.
            for ( GeometryField<? extends Extent> geometryField : geometryFields ) {
                final int id = layerId.getAndIncrement();
                layers.add(new FeatureLayerDescription.Builder().withDatasetFields(layerFields)
                        .withObjectIdField(
                                getOidFieldName(entityType, dataset.getFields(), id))
                        .withId(id).withName(dataset.getName()).withEntityType(entityType)
                        .withExtent(geometryField.getExtent())
                        .withGeometryType(geometryField.getGeometryType())
                        .withGeometryFieldName(geometryField.getName()).build());
            }
        }

        return layers;
    }

    /**
     * The service description and its description text are both the dataset name; layers and
     * tables are wrapped as FeatureServiceDescription.Layer in their given order.
     */
    public static FeatureServiceDescription createFeatureServiceDescription( Dataset dataset,
            Collection<FeatureLayerDescription> layers,
            Collection<FeatureLayerDescription> tables ) {

        return new FeatureServiceDescription.Builder().withDescription(dataset.getName())
                .withServiceDescription(dataset.getName()).withUnits(getUnits()).withTables(
                        tables.stream().map(FeatureServiceDescription.Layer::new)
                                .collect(Collectors.toList()))
                .withLayers(layers.stream().map(FeatureServiceDescription.Layer::new)
                        .collect(Collectors.toList())).build();
    }

    /**
     * Units are fixed to meters whatever the dataset's spatial reference.
     */
    private static EsriUnit getUnits() {
        return EsriUnit.METERS;
    }

    /**
     * Creates one table for each entity type with no visible geometry field, using the same
     * visibility test as createLayers so that no type becomes both a layer and a table.
     */
    public static List<FeatureLayerDescription> createTables( Dataset dataset,
            Iterable<EntityType> entityTypes,
            Map<String, FeatureServicePublisher.FieldOverride> fieldOverrides,
            AtomicInteger layerId ) {

        final List<FeatureLayerDescription> tables = new ArrayList<>();

        final EntityTypeUtil entityTypeUtil =
                new EntityTypeUtil(dataset.getEntityTypes(), dataset.getRelationships());

        for ( EntityType entityType : entityTypes ) {
            final List<Field> fields = entityType.getFields();
            final long geometryFields = fields.stream().filter(f -> {
                if ( f.getType() == FieldType.GEOMETRY ) {
                    final FeatureServicePublisher.FieldOverride fieldOverride =
                            fieldOverrides.get(f.getName());
                    return fieldOverride == null || !fieldOverride.isHide();
                }
                return false;
            }).count();

            if ( geometryFields > 0 ) {
                continue;
            }

            final List<Field> relatedFields = entityTypeUtil.getRelatedFields(entityType);
            final List<Field> tableFields = relatedFields.stream().filter(f -> {
                if ( f.getType() == FieldType.GEOMETRY ) {
                    return false;
                }
                final FeatureServicePublisher.FieldOverride fieldOverride =
                        fieldOverrides.get(f.getName());
                return fieldOverride == null || !fieldOverride.isHide();
            }).collect(Collectors.toList());

            // A type with no visible non-geometry field yields no table and does not consume an
            // id.
            if ( !tableFields.isEmpty() ) {
                final int id = layerId.getAndIncrement();
                tables.add(new FeatureLayerDescription.Builder().withDatasetFields(tableFields)
                        .withObjectIdField(
                                getOidFieldName(entityType, dataset.getFields(), id))
                        .withId(id).withName(dataset.getName()).withEntityType(entityType).build());
            }
        }

        return tables;
    }

    /**
     * Reuses the entity type's key field as the object id only when there is exactly one key field
     * and a dataset field with that exact name has an integer type; composite keys, missing or
     * non-integer keys fall back to a generated name. The search runs over all dataset fields, not
     * only the entity type's.
     */
    private static String getOidFieldName( EntityType entityType, List<Field> datasetFields,
            int layerId ) {

        final List<String> keyFieldsNames = entityType.getKeyFieldNames();
        if ( keyFieldsNames.size() == 1 ) {
            final String keyFieldName = keyFieldsNames.get(0);
            for ( Field f : datasetFields ) {
                if ( keyFieldName.equals(f.getName()) && f.getType().isInteger() ) {
                    return f.getName();
                }
            }
        }

        return getUniqueOidFieldName(datasetFields, layerId);
    }

    /**
     * Finds a name not used by any field, compared case-sensitively; for layer 3 it tries
     * "objectid_3", then "objectid_3_0", "objectid_3_1" and so on. The loop ends because the field
     * list is finite.
     */
    private static String getUniqueOidFieldName( List<Field> fields, int layerId ) {
        final List<String> fieldNames = fields.stream().map(Field::getName)
                .collect(Collectors.toList());

        String oidFieldName = DEFAULT_OID_FIELD_NAME + "_" + layerId;
        int i = 0;
        while ( fieldNames.contains(oidFieldName) ) {
            oidFieldName = DEFAULT_OID_FIELD_NAME + "_" + layerId + "_" + i;
            i++;
        }
        return oidFieldName;
    }

    /**
     * Returns copies of the lists so callers cannot change the mapper's lists; the descriptions
     * inside are shared.
     */
    public List<FeatureLayerDescription> getLayers() {
        return new ArrayList<>(layers);
    }

    public List<FeatureLayerDescription> getTables() {
        return new ArrayList<>(tables);
    }

    public FeatureServiceDescription getFeatureServiceDescription() {
        return featureServiceDescription;
    }

    /**
     * Checks layers before tables and returns null when no id matches.
     */
    public FeatureLayerDescription getLayerById( Integer layerId ) {

        for ( FeatureLayerDescription l : layers ) {
            if ( l.getId() == layerId ) {
                return l;
            }
        }
        for ( FeatureLayerDescription t : tables ) {
            if ( t.getId() == layerId ) {
                return t;
            }
        }
        return null;
    }
}
