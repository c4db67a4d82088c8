/*
 * Builds SQL Server datasets that carry an added geometry field, and rewrites generated keys in a
 * shape table so that points matching existing points reuse those points' keys.
 * createResultDataset chooses a layout. In the denormalized layout the geometry is attached to the
 * source entity type, or to a new one-to-one entity type keyed by copies of the source keys. In
 * the normalized layout a new entity type holds the fields whose cardinality matches the location
 * fields and is linked one-to-many. updateKeyFieldInShapeTableToMatchExistingPoints copies
 * candidate point coordinates into indexed temp tables, then runs UPDATE statements on the shape
 * table, and drops the temp tables in a finally block.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.Warning;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.jdbc.SourceJoin;
import com.esri.insights.sqlserver.CardinalityServiceMSSQL;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceJoin;
import com.esri.insights.sqlserver.db.DBUtils;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utilities for building datasets with an appended geometry field
 */
public interface AppendGeometryUtils {

    /**
     * Returns the point fields of the entity type whose extent's spatial reference equals the
     * target one. Only these can be compared coordinate by coordinate with the target points,
     * since X/Y values in different references are not comparable.
     */
    private static List<SqlServerField> getPointFieldsWithSameSref(SpatialReference targetSpatialReference,
                                                                   EntityType<SqlServerField> entityType) {
        return entityType.getFields().stream()
                .filter(f -> f.getGeometryType() == GeometryType.POINT)
                .filter(f -> f.getExtent().getSpatialReference().isEqualTo(targetSpatialReference))
                .collect(Collectors.toList());
    }

    /**
     * Returns the entity type's key field only when there is exactly one key and its type is an
     * integer, otherwise null, which makes the caller skip that entity type entirely. The caller
     * uses this key both as a reusable id and inside a MAX offset, so composite or non-integer
     * keys cannot take part.
     */
    private static SqlServerField getSingleIntegerKeyField(SqlServerDataset dataset,
                                                           EntityType<SqlServerField> entityType) {
        if (entityType.getKeyFieldNames().size() != 1) {
            return null;
        }
        final SqlServerField keyField = dataset.getField(entityType.getKeyFieldNames().get(0));
        if (!keyField.getType().isInteger()) {
            return null;
        }
        return keyField;
    }

    /**
     * Only assembles the builder from the given parts; every caller finishes it with build().
     */
    private static SqlServerDataset.Builder buildDataset(List<Relationship<EntityType<SqlServerField>>> relationships,
                                                         List<EntityType<SqlServerField>> entityTypes,
                                                         String name, String connectorId,
                                                         List<SqlServerDataset.SourceFeatureLayerItem> sourceItems,
                                                         State state, List<Warning> warnings,
                                                         SourceDatabase<QuerySpecification> source) {
        return new SqlServerDataset.Builder()
                .withName(name)
                .withConnectorId(connectorId)
                .withEntityTypes(entityTypes)
                .withSourceItems(sourceItems)
                .withState(state)
                .withRelationships(relationships)
                .withWarnings(warnings)
                .withSource(source);
    }

    /**
     * Create result dataset, optionally normalize
     */
    static SqlServerDataset createResultDataset(SQLServerSQLRunner sqlRunner,
                                                SqlServerDataset sourceDataset,
                                                EntityType<SqlServerField> sourceEntityType,
                                                List<SqlServerField> sourceLocationFields,
                                                SqlServerField newKeyField,
                                                List<SqlServerField> sourceKeyFields,
                                                QuerySpecification resultSql,
                                                SourceJoin<QuerySpecification> source,
                                                SqlServerField geometryField,
                                                List<Warning> warnings, boolean isNormalize,
                                                CancellationService cancellationService) {
        // When normalizing, the cardinality service reports which dataset fields have the same
        // cardinality as the location fields; this collection decides both the layout and which
        // fields move.
        if (isNormalize) {
            final CardinalityServiceMSSQL cardinalityServiceMSSQL = new CardinalityServiceMSSQL(sqlRunner);
            final Collection<SqlServerField> fieldsThatHaveSameCardinalityAsLocationFields =
                    cardinalityServiceMSSQL.getFieldsThatHaveSameCardinality(sourceDataset, sourceLocationFields, cancellationService);

            // If every source key field shares the location fields' cardinality, each location
            // matches a single source row, so the denormalized layout is used. An empty
            // sourceKeyFields list also takes this branch, because containsAll on an empty list is
            // true.
            if (fieldsThatHaveSameCardinalityAsLocationFields.containsAll(sourceKeyFields)) {
                return createDenormalizedDataset(sourceDataset, sourceEntityType, sourceKeyFields,
                        resultSql, source, geometryField, warnings);
            }

            // Gathers the key fields of every entity type, without duplicates, so they stay out of
            // the fields moved into the new entity type; createNormalizedDataset strips the moved
            // fields from all existing entity types, which would otherwise remove their own keys.
            final List<SqlServerField> allKeyFields = sourceDataset.getEntityTypes().stream()
                    .map(e -> e.getKeyFields(sourceDataset.getFields())).flatMap(Collection::stream)
                    .distinct().collect(Collectors.toList());
            return createNormalizedDataset(sourceDataset, sourceEntityType, newKeyField, source,
                    geometryField, fieldsThatHaveSameCardinalityAsLocationFields.stream()
                            .filter(f -> !allKeyFields.contains(f)).collect(Collectors.toList()), warnings);
        }
        // Without normalization the denormalized layout is always used.
        return createDenormalizedDataset(sourceDataset, sourceEntityType, sourceKeyFields, resultSql,
                source, geometryField, warnings);
    }

    /**
     * Create denormalized dataset
     */
    private static SqlServerDataset createDenormalizedDataset(SqlServerDataset sourceDataset,
                                                              EntityType<SqlServerField> sourceEntityType,
                                                              List<SqlServerField> sourceKeyFields,
                                                              QuerySpecification resultSql,
                                                              SourceJoin<QuerySpecification> source,
                                                              SqlServerField geometryField,
                                                              List<Warning> warnings) {
        // When the source entity type already holds a geometry field, the new geometry goes into a
        // separate entity type instead of being appended. That entity type is keyed by copies of
        // the source key fields, and its query must expose those copies as extra columns.
        if (sourceEntityType.getFields().stream().anyMatch(f -> f.getType() == FieldType.GEOMETRY)) {
            // Maps each source key field, in key order (linked map), to a copy named by
            // SqlServer.getValidFieldName from the original name and the set of all dataset field
            // names. Name and internal name are set alike, so the SQL alias and the field agree.
            final Map<SqlServerField, SqlServerField> newKeyFields = sourceKeyFields.stream()
                    .collect(StreamUtils.toLinkedMap(f -> f,
                            f -> {
                                final String newKeyFieldName = SqlServer.getValidFieldName(f.getName(),
                                        sourceDataset.getFields().stream()
                                                .map(Field::getName).collect(Collectors.toSet()));
                                return new SqlServerField.Builder(f)
                                        .withName(newKeyFieldName)
                                        .withInternalName(newKeyFieldName)
                                        .build();
                            }));
            // Wraps the result SQL as subquery s and appends each original key column aliased to
            // its copy. For example, a key OBJECTID whose copy is OBJECTID_1 gives SELECT
            // *,OBJECTID AS OBJECTID_1 FROM (result) s, with both names enquoted. The new spec is
            // built from resultSql.
            final QuerySpecification updatedQuerySpec = QuerySpecification.newInstance(
                    String.format(
                            "SELECT *,%s FROM (%s) s",
                            newKeyFields.entrySet().stream()
                                    .map(e ->
                                            IdentifierEnquoterMSSQL.ENQUOTER.enquote(e.getKey().getInternalName()) +
                                                    " AS " + IdentifierEnquoterMSSQL.ENQUOTER.enquote(e.getValue().getInternalName()))
                                    .collect(Collectors.joining(",")),
                            resultSql.getTableSource()),
                    resultSql
            );
            // Same join as the given source (left, right, type, conditions, renamed columns), but
            // it reads from the widened query, so the copied key columns exist.
            final SqlServerSourceJoin updatedSource = new SqlServerSourceJoin(updatedQuerySpec, source.getLeftSource(),
                    source.getRightSource(), source.getJoinType(), source.getJoinConditions(),
                    source.getRenamedColumns());
            // The new entity type is keyed by the copied key names and holds the copies plus the
            // geometry field. The geometry's display field is taken from the source entity type's
            // fields, so features still show the source's label.
            final EntityType<SqlServerField> entityType = new EntityType<>(newKeyFields.values().stream()
                    .map(AbstractField::getName).collect(Collectors.toList()),
                    ListUtils.merge(newKeyFields.values(), Stream.of(
                            new SqlServerField.Builder(geometryField)
                                    .withDisplayField(FieldUtils.getDisplayField(sourceEntityType.getFields()))
                                    .build())));
            // One-to-one, because each row of the new entity type carries exactly the key values
            // of one source row.
            Relationship<EntityType<SqlServerField>> relationship = new Relationship<>(entityType,
                    sourceEntityType, Relationship.Cardinality.ONE_TO_ONE);

            // The original entity types and relationships are kept unchanged; the new ones are
            // appended at the end.
            final List<EntityType<SqlServerField>> finalEntityTypes = ListUtils.merge(
                    sourceDataset.getEntityTypes(), Stream.of(entityType));
            final List<Relationship<EntityType<SqlServerField>>> finalRelationships =
                    ListUtils.merge(sourceDataset.getRelationships(), Stream.of(relationship));

            // The state is mixed with STATIC, as in the other two build paths.
            return buildDataset(finalRelationships, finalEntityTypes, sourceDataset.getName(),
                    sourceDataset.getConnectorId(), sourceDataset.getSourceItems(),
                    State.mix(sourceDataset.getState(), State.STATIC), warnings, updatedSource).build();
        }

        // Otherwise the geometry field is appended to the source entity type itself. Other entity
        // types pass through as they are, and the match is by equals rather than by position.
        final List<EntityType<SqlServerField>> entityTypes = sourceDataset.getEntityTypes().stream()
                .map(e -> {
                    // Rebuilds the entity type with its own keys and its fields plus the geometry,
                    // whose display field comes from the existing fields.
                    if (Objects.equals(e, sourceEntityType)) {
                        return SharedEntityTypeUtil.generateEntityType(
                                sourceEntityType,
                                sourceEntityType.getKeyFieldNames(),
                                ListUtils.merge(sourceEntityType.getFields(), Stream.of(
                                        new SqlServerField.Builder(geometryField)
                                                .withDisplayField(FieldUtils.getDisplayField(sourceEntityType.getFields()))
                                                .build())
                                )
                        );
                    }
                    return e;
                })
                .collect(Collectors.toList());
        // Unlike the branch above, the given source is passed unchanged, since no columns are
        // added to the query. Relationships go through getUpdatedRelationships with the rebuilt
        // entity list.
        return buildDataset(
                CardinalityService.getUpdatedRelationships(sourceDataset.getRelationships(), entityTypes, null),
                entityTypes, sourceDataset.getName(), sourceDataset.getConnectorId(),
                sourceDataset.getSourceItems(),
                State.mix(sourceDataset.getState(), State.STATIC),
                warnings,
                source
        ).build();
    }

    /**
     * Create normalized dataset
     */
    private static SqlServerDataset createNormalizedDataset(SqlServerDataset sourceDataset,
                                                            EntityType<SqlServerField> sourceEntityType,
                                                            SqlServerField newKeyField,
                                                            SourceDatabase<QuerySpecification> source,
                                                            SqlServerField geometryField,
                                                            Collection<SqlServerField> fieldsThatHaveSameCardinalityAsLocationFields,
                                                            List<Warning> warnings) {
        // The new entity's fields are the same-cardinality fields followed by newKeyField; the
        // display field is chosen from exactly these before the geometry field is appended last.
        final List<SqlServerField> entityFields = new ArrayList<>(fieldsThatHaveSameCardinalityAsLocationFields);
        entityFields.add(newKeyField);
        entityFields.add(
                new SqlServerField.Builder(geometryField)
                        .withDisplayField(FieldUtils.getDisplayField(entityFields))
                        .build()
        );

        // The entity type is keyed by newKeyField alone, and generateEntityType takes the source
        // entity type as its basis.
        final EntityType<SqlServerField> entityType = SharedEntityTypeUtil.generateEntityType(
                sourceEntityType,
                Collections.singletonList(newKeyField.getName()),
                entityFields
        );
        // Every existing entity type keeps its keys but loses the fields moved into the new entity
        // type, so each moved field ends up in a single entity type. The new entity type is
        // appended after them.
        final List<EntityType<SqlServerField>> finalEntityTypes = ListUtils.merge(sourceDataset.getEntityTypes().stream()
                .map(e -> {
                    final List<SqlServerField> fields = e.getFields().stream()
                            .filter(o -> !fieldsThatHaveSameCardinalityAsLocationFields.contains(o))
                            .collect(Collectors.toList());
                    return SharedEntityTypeUtil.generateEntityType(e, e.getKeyFieldNames(), fields);
                }), Stream.of(entityType));

        // One-to-many: one location row in the new entity type relates to many rows of the source
        // entity type.
        final Relationship<EntityType<SqlServerField>> relationship = new Relationship<>(entityType,
                sourceEntityType, Relationship.Cardinality.ONE_TO_MANY);
        // The new relationship is added to the existing ones before all of them pass through
        // getUpdatedRelationships with the final entity list.
        final List<Relationship<EntityType<SqlServerField>>> finalRelationships =
                CardinalityService.getUpdatedRelationships(
                        ListUtils.merge(sourceDataset.getRelationships(), Stream.of(relationship)),
                        finalEntityTypes, null);

        return buildDataset(finalRelationships, finalEntityTypes, sourceDataset.getName(),
                sourceDataset.getConnectorId(), sourceDataset.getSourceItems(),
                State.mix(sourceDataset.getState(), State.STATIC), warnings, source).build();
    }

    /**
     * We need to make sure that the OID assigned to input points corresponds to sourceKeyFields that may have
     * been used by those entity types so we know which entity a target point should be part of.
     * This involves a lot of hoops.
     *
     * @param dataset                  Source dataset database
     * @param targetSpatialReference   spatial reference of the target geometry field
     * @param targetGeometryFieldInternalName internal name of target geometry field
     * @param newKeyField              field to assign newly generated IDs
     * @param shapeTable               shape table we're dealing with
     * @param sqlRunner                runner to use to query the database
     * @param cancellationService cancellation service
     */
    static void updateKeyFieldInShapeTableToMatchExistingPoints(SqlServerDataset dataset,
                                                                SpatialReference targetSpatialReference,
                                                                String targetGeometryFieldInternalName,
                                                                SqlServerField newKeyField,
                                                                CatalogTable shapeTable,
                                                                SQLServerSQLRunner sqlRunner,
                                                                CancellationService cancellationService) {
        // Becomes true once any entity type contributes a point field. If none does, no SQL runs
        // and no temp table is created.
        boolean update = false;
        // Every temp table created is recorded here so the finally block can drop it, even when a
        // later step fails.
        final List<CatalogTable> tempTableNames = new ArrayList<>();
        // SQL pieces built up in the loop: temp-table statements joined by ";", one scalar
        // subquery per point field joined by "," to form the COALESCE arguments, and one MAX per
        // entity type joined by "+" into a single offset.
        final StringJoiner tempTables = new StringJoiner(";");
        final StringJoiner selectExistingOidSql = new StringJoiner(",");
        final StringJoiner maxIdSql = new StringJoiner("+");
        // Entity types without exactly one integer key are skipped, so their point fields are
        // never matched.
        for (EntityType<SqlServerField> entityType : dataset.getEntityTypes()) {
            final SqlServerField keyField = getSingleIntegerKeyField(dataset, entityType);
            if (keyField == null) {
                continue;
            }

            final List<SqlServerField> pointFieldsWithSameSref = getPointFieldsWithSameSref(targetSpatialReference, entityType);
            if (!pointFieldsWithSameSref.isEmpty()) {
                final QuerySpecification query = dataset.getQuerySpec(entityType,
                        pointFieldsWithSameSref);
                for (SqlServerField field : pointFieldsWithSameSref) {

                    // Each matched point field gets its own temp table holding the key as id and
                    // the point's X/Y as _sx/_sy. The table is indexed on (_sx,_sy) to speed the
                    // per-row lookups in the final UPDATE.
                    final CatalogTable tempTable = SqlServer.generateRandomTable(sqlRunner, "tmp");
                    tempTableNames.add(tempTable);
                    final String extractXYSql = StringTemplate.format(
                            "SELECT id, _sx, _sy into ${tempTable} FROM(SELECT ${sourceKeyField} id," +
                                    "${shapeX} _sx,${shapeY} _sy FROM (${sourceQuery}) t)s;" +
                                    "CREATE INDEX ${index} ON ${tempTable} (_sx,_sy);")
                            .put("tempTable", IdentifierEnquoterMSSQL.ENQUOTER.enquote(tempTable))
                            .put("sourceKeyField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(keyField.getInternalName()))
                            .put("sourceQuery", query.getTableSource())
                            .put("index", IdentifierEnquoterMSSQL.ENQUOTER.enquote(SqlServer.generateRandomIdentifier("idx_")))
                            .put("shapeX", String.format("%s.STX", IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName())))
                            .put("shapeY", String.format("%s.STY", IdentifierEnquoterMSSQL.ENQUOTER.enquote(field.getInternalName())))
                            .build();
                    tempTables.add(extractXYSql);
                    // A scalar subquery returning the id of some stored point within 0.00000001 of
                    // the shape row's X and Y; c is the alias of the shape table in the final
                    // UPDATE. TOP 1 keeps it scalar when several points match, and it yields NULL
                    // when none does.
                    selectExistingOidSql.add(
                            StringTemplate.format("(SELECT TOP 1" +
                                    " id FROM ${temptable}" +
                                    " WHERE ABS(_sx - c._sx) < 0.00000001" +
                                    " AND ABS(_sy - c._sy) < 0.00000001)")
                                    .put("temptable", IdentifierEnquoterMSSQL.ENQUOTER.enquote(tempTable))
                                    .build()
                    );
                }
                // The offset adds one MAX per entity type, not one per field. For example, maxima
                // of 100 and 40 give 140, so an unmatched shape row with key 3 becomes 143, above
                // every existing key. A source with no rows has a NULL MAX, which makes the whole
                // sum NULL.
                maxIdSql.add(StringTemplate.format("(SELECT MAX(${keyField}) FROM (${sourceQuery}) s)")
                        .put("keyField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(keyField.getInternalName()))
                        .put("sourceQuery", query.getTableSource())
                        .build());
                update = true;
            }
        }

        if (update) {
            try {
                // The first batch runs all temp-table statements, then adds the float helper
                // columns _sx and _sy to the shape table. It is a separate execute call from the
                // statements that read those columns, so the columns exist before those statements
                // are compiled.
                final QuerySpecification createTempTables =
                        QuerySpecification.newInstance(
                                StringTemplate.format(tempTables.toString() +
                                        "ALTER TABLE ${shapeTable}" +
                                        " ADD _sx float, _sy float; ")
                                        .put("shapeTable", IdentifierEnquoterMSSQL.ENQUOTER.enquote(shapeTable))
                                        .build(),
                                dataset.getQuerySpec());
                // The second batch fills _sx/_sy from the target geometry's STX/STY and indexes
                // them. It sets each row's key to the first matching existing id, in field order,
                // or else to the offset plus the row's current key. It then drops the index and
                // the helper columns.
                final QuerySpecification sql = QuerySpecification.newInstance(
                        StringTemplate.format("UPDATE ${shapeTable} SET _sx=${shapeX},_sy=${shapeY};" +
                                "CREATE INDEX ${index} ON ${shapeTable} (_sx,_sy);" +
                                "UPDATE ${shapeTable} " +
                                " SET ${newKeyField}=COALESCE(${selectExistingOidSql}, " +
                                "  (${maxIdSql}) + ${newKeyField}) FROM ${shapeTable} c;" +
                                "DROP INDEX ${index} on ${shapeTable};" +
                                "ALTER TABLE ${shapeTable} DROP COLUMN _sx, _sy;")
                                .put("shapeTable", IdentifierEnquoterMSSQL.ENQUOTER.enquote(shapeTable))
                                .put("index", IdentifierEnquoterMSSQL.ENQUOTER.enquote(SqlServer.generateRandomIdentifier("idx_")))
                                .put("newKeyField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(newKeyField.getInternalName()))
                                .put("maxIdSql", maxIdSql.toString())
                                .put("selectExistingOidSql", selectExistingOidSql.toString())
                                .put("shapeX", String.format("%s.STX", IdentifierEnquoterMSSQL.ENQUOTER.enquote(targetGeometryFieldInternalName)))
                                .put("shapeY", String.format("%s.STY", IdentifierEnquoterMSSQL.ENQUOTER.enquote(targetGeometryFieldInternalName)))
                                .build(),
                        dataset.getQuerySpec());
                // Order matters: the temp tables and helper columns must exist before the update
                // statements run.
                sqlRunner.execute(createTempTables, cancellationService);
                sqlRunner.execute(sql, cancellationService);
            } finally {
                // Temp tables are dropped whatever the outcome, including failure or cancellation
                // during either execute call.
                tempTableNames.forEach(table -> DBUtils.safeDeleteTable(table, sqlRunner));
            }
        }
    }
}
