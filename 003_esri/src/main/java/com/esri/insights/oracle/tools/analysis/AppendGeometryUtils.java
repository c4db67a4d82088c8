/*
 * Builds the dataset that results from appending a geometry field to a source entity type, and
 * aligns the keys in a new shape table with existing point features. createResultDataset picks one
 * of two layouts. In the denormalized layout, the geometry joins the source entity type or a
 * one-to-one sibling entity type. In the normalized layout, fields that share the location fields'
 * cardinality move into a new entity type linked one-to-many to the source. Both layouts go
 * through buildDataset, keep the source dataset's name and connector id, and mix its state with
 * STATIC. updateKeyFieldInShapeTableToMatchExistingPoints builds per-point-field subqueries into
 * one UPDATE on the shape table, using getMaxId to offset keys that match no existing point.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.SourceJoin;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.SpatialFunctions;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceJoin;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.services.CardinalityServiceOracle;
import com.esri.insights.oracle.utils.OracleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface AppendGeometryUtils {

    /**
     * Returns the entity type's POINT fields whose extent has the same spatial reference as the
     * target, or an empty list when none match.
     */
    private static List<OracleField> getPointFieldsWithSameSref(SpatialReference targetSpatialReference,
                                                                EntityType<OracleField> entityType) {
        // The geometry-type filter runs first, so the extent and its spatial reference are only
        // read for point fields.
        return entityType.getFields().stream()
                .filter(f -> f.getGeometryType() == GeometryType.POINT)
                .filter(f -> f.getExtent().getSpatialReference().isEqualTo(targetSpatialReference))
                .collect(Collectors.toList());
    }

    /**
     * Returns null for an entity type with zero or several key field names, or whose one key is
     * not an integer type; the update loop treats null as "skip this entity type".
     */
    private static OracleField getSingleIntegerKeyField(OracleDataset dataset, EntityType<OracleField> entityType) {
        //check that this entityType has a single integer key field
        if (entityType.getKeyFieldNames().size() != 1) {
            return null;
        }
        // The key field is looked up by name in the whole dataset, not in the entity type's own
        // field list.
        OracleField keyField = dataset.getField(entityType.getKeyFieldNames().get(0));
        if (!keyField.getType().isInteger()) {
            return null;
        }
        return keyField;
    }

    /**
     * Returns the unbuilt builder; callers finish it with build().
     */
    private static OracleDataset.Builder buildDataset(List<Relationship<EntityType<OracleField>>> relationships,
                                                      List<EntityType<OracleField>> entityTypes,
                                                      String name,
                                                      String connectorId,
                                                      State state,
                                                      SourceJoin<QuerySpecification> source) {
        return new OracleDataset.Builder()
                .withName(name)
                .withConnectorId(connectorId)
                .withEntityTypes(entityTypes)
                .withState(state)
                .withRelationships(relationships)
                .withSource(source);
    }

    /**
     * With isNormalize false, the result is always denormalized. With isNormalize true, the
     * cardinality service runs queries through sqlRunner to find the fields sharing the location
     * fields' cardinality. The layout is still denormalized when those fields include every source
     * key field; otherwise it is normalized. resultSql is only used on the denormalized path.
     */
    static OracleDataset createResultDataset(OracleRunner sqlRunner,
                                             OracleDataset sourceDataset,
                                             EntityType<OracleField> sourceEntityType,
                                             List<OracleField> sourceLocationFields,
                                             OracleField newKeyField,
                                             List<OracleField> sourceKeyFields,
                                             QuerySpecification resultSql,
                                             OracleField geometryField,
                                             boolean isNormalize,
                                             SourceJoin<QuerySpecification> source,
                                             CancellationService cancellationService) {
        if (isNormalize) {
            //returned table will include all fields with cardinality 1 (business keys)
            //and all attributes fields that have same cardinality as location fields (normalized)
            Collection<OracleField> fieldsThatHaveSameCardinalityAsLocationFields =
                    new CardinalityServiceOracle(sqlRunner).getFieldsThatHaveSameCardinality(sourceDataset,
                            sourceLocationFields, cancellationService);
            // An empty sourceKeyFields list passes containsAll, so it also leads to the
            // denormalized layout.
            if (fieldsThatHaveSameCardinalityAsLocationFields.containsAll(sourceKeyFields)) {
                //return table is de-normalized just by adding the new geometry field
                return createDenormalizedDataset(sourceDataset,
                        sourceEntityType,
                        sourceKeyFields,
                        resultSql,
                        source,
                        geometryField);
            }

            // Key fields of every entity type, deduplicated, are kept out of the moved set. For
            // example, if the group sharing the location cardinality is {CITY, STATE, ID} and ID
            // is a key anywhere in the dataset, only CITY and STATE move to the new entity type,
            // and every existing entity type keeps its keys intact.
            List<OracleField> allKeyFields = sourceDataset.getEntityTypes().stream()
                    .map(e -> e.getKeyFields(sourceDataset.getFields()))
                    .flatMap(Collection::stream)
                    .distinct()
                    .collect(Collectors.toList());

            // The moved fields are whatever the cardinality service returned minus those keys;
            // they are removed from all existing entity types inside createNormalizedDataset.
            return createNormalizedDataset(sourceDataset,
                    sourceEntityType,
                    newKeyField,
                    source,
                    geometryField,
                    fieldsThatHaveSameCardinalityAsLocationFields
                            .stream()
                            .filter(f -> !allKeyFields.contains(f))
                            .collect(Collectors.toList())
            );

        } else {
            //returned table is de-normalized just by adding the new geometry field
            return createDenormalizedDataset(sourceDataset,
                    sourceEntityType,
                    sourceKeyFields,
                    resultSql,
                    source,
                    geometryField);
        }
    }

    /**
     * When the source entity type already holds a GEOMETRY field, the new geometry goes into a
     * separate entity type made of renamed copies of the source key fields, related one-to-one to
     * the source. Otherwise the geometry is appended to the source entity type itself. The chosen
     * field's display field comes from the source entity type's fields in both cases.
     */
    private static OracleDataset createDenormalizedDataset(OracleDataset sourceDataset,
                                                           EntityType<OracleField> sourceEntityType,
                                                           List<OracleField> sourceKeyFields,
                                                           QuerySpecification resultSql,
                                                           SourceJoin<QuerySpecification> source,
                                                           OracleField geometryField) {

        //check for geometry fields
        if (sourceEntityType.getFields().stream().anyMatch(f -> f.getType() == FieldType.GEOMETRY)) {
            // Maps each source key field to a copy whose name comes from
            // OracleUtils.getValidFieldName given the set of current dataset field names.
            // toLinkedMap keeps the source key order, so the SELECT aliases and the new entity
            // type's key list line up. For a key ID mapped to name N, the wrapped query becomes
            // SELECT s.*,<enquoted ID> AS <enquoted N> FROM (result SQL) s.
            Map<OracleField, OracleField> newKeyFields = sourceKeyFields
                    .stream()
                    .collect(
                            StreamUtils.toLinkedMap(
                                    f -> f,
                                    f -> {
                                        String newKeyFieldName =
                                                OracleUtils.getValidFieldName(f.getName(),
                                                        sourceDataset.getFields()
                                                                .stream()
                                                                .map(Field::getName)
                                                                .collect(Collectors.toSet()));
                                        // Name and internal name are set to the same value, so the
                                        // new field reads exactly the alias written into the
                                        // wrapped SELECT.
                                        return new OracleField.Builder(f)
                                                .withName(newKeyFieldName)
                                                .withInternalName(newKeyFieldName)
                                                .build();
                                    }));
            //append original key fields as business key attributes of the new geometry feature class
            QuerySpecification updatedQuery =
                    QuerySpecification.newInstance(
                            String.format("SELECT s.*,%s FROM (%s) s",
                                    newKeyFields
                                            .entrySet()
                                            .stream()
                                            .map(e -> IdentifierEnquoterOracle.ENQUOTER.enquote(e.getKey().getInternalName()) + " AS " + IdentifierEnquoterOracle.ENQUOTER.enquote(e.getValue().getInternalName()))
                                            .collect(Collectors.joining(",")),
                                    resultSql.getTableSource()),
                            resultSql);

            //update the source with the new sql
            OracleSourceJoin updatedSource =
                    new OracleSourceJoin(updatedQuery, source.getLeftSource(), source.getRightSource(), source.getJoinType(), source.getJoinConditions(), source.getRenamedColumns());

            //define the new entity type, new relationship and add them to the source dataset
            EntityType<OracleField> entityType = new EntityType<>(newKeyFields.values().stream().map(AbstractField::getName).collect(Collectors.toList()),
                    ListUtils.merge(newKeyFields.values(), Stream.of(new OracleField
                            .Builder(geometryField)
                            .withDisplayField(FieldUtils.getDisplayField(sourceEntityType.getFields()))
                            .build())));
            // The new entity type is the first side and the unchanged source entity type the
            // second; the one-to-one cardinality reflects that each row carries its own copy of
            // the keys.
            Relationship<EntityType<OracleField>> relationship = new Relationship<>(entityType, sourceEntityType, Relationship.Cardinality.ONE_TO_ONE);
            // The new entity type is appended after the existing ones, which stay as they were.
            List<EntityType<OracleField>> finalEntityTypes = ListUtils.merge(sourceDataset.getEntityTypes(), Stream.of(entityType));
            List<Relationship<EntityType<OracleField>>> finalRelationships = ListUtils.merge(sourceDataset.getRelationships(), Stream.of(relationship));

            // updatedSource keeps the original join's left and right sources, join type,
            // conditions and renamed columns, and replaces only the query with the wrapped one.
            return buildDataset(finalRelationships, finalEntityTypes, sourceDataset.getName(), sourceDataset.getConnectorId(), State.mix(sourceDataset.getState(), State.STATIC), updatedSource).build();

        } else {
            //update the sourceEntityType with the new geometry field
            List<EntityType<OracleField>> entityTypes = sourceDataset.getEntityTypes().stream().map(e -> {
                // Objects.equals picks out the entity type to replace; every other entity type
                // passes through as the same instance.
                if (Objects.equals(e, sourceEntityType)) {
                    // Key field names stay the same; the geometry is appended after the existing
                    // fields, and its display field is chosen before the geometry is part of the
                    // list.
                    return new EntityType<>(sourceEntityType.getKeyFieldNames(),
                            ListUtils.merge(sourceEntityType.getFields(), Stream.of(new OracleField
                                    .Builder(geometryField)
                                    .withDisplayField(FieldUtils.getDisplayField(sourceEntityType.getFields()))
                                    .build())));
                } else {
                    return e;
                }
            }).collect(Collectors.toList());

            //update relationships to refer to the updated entity types
            List<Relationship<EntityType<OracleField>>> relationships =
                    CardinalityServiceOracle.getUpdatedRelationships(sourceDataset.getRelationships(), entityTypes, null);

            // No SQL rewrite is needed here, so the original source is reused.
            return buildDataset(relationships, entityTypes, sourceDataset.getName(), sourceDataset.getConnectorId(), State.mix(sourceDataset.getState(), State.STATIC), source).build();
        }
    }


    /**
     * Creates a new entity type keyed only by newKeyField, holding the moved fields, the new key
     * and the geometry. It strips the moved fields from every existing entity type and relates the
     * new type one-to-many to the source entity type.
     */
    private static OracleDataset createNormalizedDataset(OracleDataset sourceDataset,
                                                         EntityType<OracleField> sourceEntityType,
                                                         OracleField newKeyField,
                                                         SourceJoin<QuerySpecification> source,
                                                         OracleField geometryField,
                                                         Collection<OracleField> fieldsThatHaveSameCardinalityAsLocationFields) {
        //define the new entity type, new relationship and add them to the source dataset
        List<OracleField> entityFields = new ArrayList<>(fieldsThatHaveSameCardinalityAsLocationFields);
        // The new key is added before the geometry, so the display field chosen on the next line
        // can be the key or a moved field, but never the geometry.
        entityFields.add(newKeyField);
        entityFields.add(new OracleField.Builder(geometryField).withDisplayField(FieldUtils.getDisplayField(entityFields)).build());
        // The key list names the field by getName, matching the name newKeyField carries in
        // entityFields.
        EntityType<OracleField> entityType = new EntityType<>(Collections.singletonList(newKeyField.getName()), entityFields);

        // Filtering applies to all entity types, not only the source one; key names are kept as
        // they were, and the new entity type is appended last.
        List<EntityType<OracleField>> finalEntityTypes = ListUtils.merge(sourceDataset.getEntityTypes().stream().map(e -> {
            List<OracleField> fields = e.getFields().stream().filter(o -> !fieldsThatHaveSameCardinalityAsLocationFields.contains(o)).collect(Collectors.toList());
            return new EntityType<>(e.getKeyFieldNames(), fields);
        }), Stream.of(entityType));
        // Built against the original sourceEntityType instance; it is merged with the existing
        // relationships before they are updated against the filtered entity types.
        Relationship<EntityType<OracleField>> relationship = new Relationship<>(entityType, sourceEntityType, Relationship.Cardinality.ONE_TO_MANY);
        List<Relationship<EntityType<OracleField>>> finalRelationships = CardinalityServiceOracle.getUpdatedRelationships(ListUtils.merge(sourceDataset.getRelationships(), Stream.of(relationship)), finalEntityTypes, null);

        // The source is unchanged because the normalized layout only reorganizes field metadata
        // over the same query.
        return buildDataset(finalRelationships, finalEntityTypes, sourceDataset.getName(), sourceDataset.getConnectorId(), State.mix(sourceDataset.getState(), State.STATIC), source).build();
    }


    /* Gives each new shape the key of an existing point at the same location (same spatial
       reference) when one exists; otherwise its key is offset by the summed max ids of the
       matching entity types. */
    static void updateKeyFieldInShapeTableToMatchExistingPoints(OracleDataset dataset,
                                                                SpatialReference targetSpatialReference,
                                                                String targetGeometryFieldInternalName,
                                                                OracleField newKeyField,
                                                                SpatialFunctions ogcFunctions,
                                                                CatalogTable shapeTable,
                                                                OracleRunner sqlRunner,
                                                                CancellationService cancellationService) {


        // Stays false when no entity type has both a single integer key and a same-reference point
        // field; the shape table is then left untouched.
        boolean update = false;

        // Collects one scalar subquery per matching point field across all entity types. Joined by
        // commas, they become the leading COALESCE arguments, so the first entity type and field
        // that find a match win.
        StringJoiner selectExistingOidSql = new StringJoiner(",");

        //offset for new ids, summed over the max ids of the matching entity types
        int maxId = 0;

        // Entity types are visited in dataset order, which fixes both the subquery order and the
        // sum in maxId.
        for (EntityType<OracleField> entityType : dataset.getEntityTypes()) {
            OracleField keyField = AppendGeometryUtils.getSingleIntegerKeyField(dataset, entityType);
            if (keyField == null) {
                continue;
            }

            //filter all the point geometry fields in this entity type with the same target spatial reference
            List<OracleField> pointFieldsWithSameSref = AppendGeometryUtils.getPointFieldsWithSameSref(targetSpatialReference, entityType);
            if (pointFieldsWithSameSref.isEmpty()) {
                continue;
            }

            //match the shape of the feature with the sibling existing shapes and re-use their id
            QuerySpecification query = dataset.getQuerySpec(entityType, pointFieldsWithSameSref);
            // Each subquery returns the key of at most one row (ROWNUM = 1) whose non-null point
            // has the same X and Y, via ST_X and ST_Y, as the target geometry column; it yields
            // NULL when nothing matches.
            for (OracleField field : pointFieldsWithSameSref) {
                selectExistingOidSql.add(StringTemplate.format("(SELECT ${sourceKeyField} FROM (${sourceQuery}) sx WHERE ${shape} IS NOT NULL AND ${shapeX}=${newShapeX} AND ${shapeY}=${newShapeY} AND ROWNUM = 1)")
                        .put("sourceQuery", query.getTableSource())
                        .put("shape", IdentifierEnquoterOracle.ENQUOTER.enquote(field.getInternalName()))
                        .put("shapeX", ogcFunctions.ST_X(IdentifierEnquoterOracle.ENQUOTER.enquote(field.getInternalName())))
                        .put("shapeY", ogcFunctions.ST_Y(IdentifierEnquoterOracle.ENQUOTER.enquote(field.getInternalName())))
                        .put("newShapeX", ogcFunctions.ST_X(IdentifierEnquoterOracle.ENQUOTER.enquote(targetGeometryFieldInternalName)))
                        .put("newShapeY", ogcFunctions.ST_Y(IdentifierEnquoterOracle.ENQUOTER.enquote(targetGeometryFieldInternalName)))
                        .put("sourceKeyField", IdentifierEnquoterOracle.ENQUOTER.enquote(keyField.getInternalName()))
                        .build());
            }
            // getMaxId runs once per entity type, not per point field. For example, maxima of 100
            // and 40 give maxId 140, so an unmatched shape whose key is 3 gets 143.
            maxId += AppendGeometryUtils.getMaxId(keyField, query, sqlRunner, cancellationService);
            update = true;
        }
        if (update) {
            // update the shape table with new 'business id' field (coalesce with existing key value, otherwise max id + current key)
            QuerySpecification sql = QuerySpecification.newInstance(StringTemplate.format("UPDATE ${shapeTable} SET ${newKeyField}=COALESCE(${selectExistingOidSql}, ${maxId}+${newKeyField})")
                    .put("shapeTable", IdentifierEnquoterOracle.ENQUOTER.enquote(shapeTable))
                    .put("newKeyField", IdentifierEnquoterOracle.ENQUOTER.enquote(newKeyField.getInternalName()))
                    .put("maxId", maxId)
                    .put("selectExistingOidSql", selectExistingOidSql.toString())
                    .build(), dataset.getQuerySpec());

            // The UPDATE runs with the dataset's query spec as its base and can be stopped through
            // the cancellation service.
            sqlRunner.execute(sql, cancellationService);
        }
    }

    /**
     * Returns MAX of the key column over the entity type's query, read with getInt, so an empty
     * query (SQL NULL) gives 0 per JDBC.
     */
    private static int getMaxId(OracleField keyField, QuerySpecification query, OracleRunner sqlRunner, CancellationService cancellationService) {
        return sqlRunner.query(StringTemplate.format("SELECT MAX(${keyField}) FROM (${sourceQuery}) s")
                .put("keyField", IdentifierEnquoterOracle.ENQUOTER.enquote(keyField.getInternalName()))
                .put("sourceQuery", query.getTableSource())
                .build(),
                rs -> {
                    // The result of next() is not checked; an aggregate without GROUP BY always
                    // returns exactly one row.
                    rs.next();
                    return rs.getInt(1);
                }, cancellationService);
    }
}
