/*
 * Adds a point geometry field to a SQL Server dataset by locating each row from its location
 * fields. A pluggable Locator does the locating by writing keyed points into a shape table.
 * execute imports the input if needed and has the locator fill the shape table. It can then
 * renumber the shape keys so points that coincide with existing points share their ids, and it
 * builds a bridge table that maps source keys to shape keys. A final query left-joins the base
 * query through the bridge to the shape table, and createResultDataset chooses a denormalized or
 * normalized entity model for the result.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Empty;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.LocateParameters;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.Warning;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.jdbc.CatalogId;
import com.esri.insights.sqlserver.CardinalityService;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.ExtentService;
import com.esri.insights.sqlserver.ExtentSqlServer;
import com.esri.insights.sqlserver.IndexService;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.SqlServerConnector;
import com.esri.insights.sqlserver.SqlServerType;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.db.DBUtils;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Each instance carries one locate operation's settings and collaborators in final fields, and
 * execute reads them once. Instances come from create, which refuses to build one without write
 * permission.
 */
public class LocateCoordinatesTool implements Tool {

    /**
     * The dataset as handed in. execute passes it to importIfNotOwned and casts the result to
     * SqlServerDataset, so that import must yield a SQL Server dataset.
     */
    private final Dataset<? extends Field> inDataset;
    private final ExtentService extentService;
    private final SQLServerSQLRunner sqlRunner;
    private final DatasetImporterSqlServer datasetImporter;
    /**
     * Called with a prefix ("locate_" or "locate_bridge_") to name the shape and bridge tables.
     * create supplies SqlServer::generateRandomTableIdentifier.
     */
    private final Function<String, String> tableNameGenerator;
    /**
     * The out field name from the parameters. It is used as both the display and internal name of
     * the new geometry column, and as the seed for the new key field name.
     */
    private final String targetGeometryFieldName;
    /**
     * When true, execute renumbers shape keys against existing points, and createResultDataset may
     * move the location fields into an entity type of their own.
     */
    private final boolean isNormalize;
    /**
     * Strategy that chooses the location fields, writes the shape table, supplies the join
     * predicate and reports warnings.
     */
    private final Locator locator;
    private final IndexService indexService;

    /**
     * Reads the out field and normalize flag from the parameters once and keeps every collaborator
     * for execute.
     */
    protected LocateCoordinatesTool(Dataset<? extends Field> dataset, LocateParameters.LocateCoordinateParameters parameters,
                                    ExtentService extentService,
                                    SQLServerSQLRunner sqlRunner,
                                    UnaryOperator<String> tableNameGenerator,
                                    DatasetImporterSqlServer datasetImporter, Locator locator, IndexService indexService) {
        this.inDataset = dataset;
        this.extentService = extentService;
        this.sqlRunner = sqlRunner;
        this.datasetImporter = datasetImporter;
        this.tableNameGenerator = tableNameGenerator;
        this.targetGeometryFieldName = parameters.getOutField();
        this.isNormalize = parameters.isNormalize();
        this.locator = locator;
        this.indexService = indexService;
    }

    /**
     * Returns null when the connector lacks write permission, because the tool has to create
     * tables; callers must handle a null tool. The CoordinateLocator shares the connector's SQL
     * runner with the tool.
     */
    public static LocateCoordinatesTool create(LocateParameters.LocateCoordinateParameters parameters,
                                        ResultProvider resultProvider,
                                        SqlServerConnector connector) {
        LocateCoordinatesTool tool = null;
        if (connector.hasWritePermission()) {
            // Resolves the dataset reference carried in the parameters into the dataset produced
            // earlier by another result.
            Dataset<? extends Field> dataset = resultProvider.get(parameters.getDataset(), Dataset.class);
            tool = new LocateCoordinatesTool(dataset, parameters,
                    connector.getExtentService(),
                    connector.getSqlRunner(),
                    SqlServer::generateRandomTableIdentifier,
                    connector.getDatasetImporter(), new CoordinateLocator(parameters, connector.getSqlRunner()), connector.getIndexService());
        }
        return tool;
    }

    /**
     * Keeps only the point geometry fields whose extent spatial reference equals the target, since
     * only those can be compared coordinate by coordinate with located points. The cast throws if
     * a point field's extent is not an ExtentSqlServer.
     */
    private static List<SqlServerField> getPointFieldsWithSameSref(SpatialReference targetSpatialReference, EntityType<SqlServerField> entityType) {
        return entityType.getFields().stream()
                .filter(f -> f.getGeometryType() == GeometryType.POINT)
                .filter(f -> ((ExtentSqlServer) f.getExtent()).getSpatialReference()
                        .isEqualTo(targetSpatialReference)).collect(Collectors.toList());
    }

    /**
     * Returns null for an entity type with no key, with a composite key such as (a, b), or with a
     * non-integer key. The renumbering adds and compares ids arithmetically, so it needs exactly
     * one integer key.
     */
    private static SqlServerField getSingleIntegerKeyField(SqlServerDataset dataset, EntityType<SqlServerField> entityType) {
        if (entityType.getKeyFieldNames().size() != 1) {
            return null;
        }
        // The key is resolved by name against the whole dataset's fields, not only this entity
        // type's list.
        final SqlServerField keyField = dataset.getField(entityType.getKeyFieldNames().get(0));
        if (!keyField.getType().isInteger()) {
            return null;
        }
        return keyField;
    }

    /**
     * Gathers the parts shared by both result shapes into a builder; each caller finishes it with
     * build().
     */
    private static SqlServerDataset.Builder buildDataset(QuerySpecification query,
                                                  List<Relationship<EntityType<SqlServerField>>> relationships,
                                                  List<EntityType<SqlServerField>> entityTypes,
                                                  String name,
                                                  String connectorId,
                                                  List<SqlServerDataset.SourceFeatureLayerItem> sourceItems,
                                                  State state,
                                                  List<Warning> warnings) {
        return new SqlServerDataset.Builder()
                .withQuerySpec(query)
                .withName(name)
                .withConnectorId(connectorId)
                .withEntityTypes(entityTypes)
                .withSourceItems(sourceItems)
                .withState(state)
                .withRelationships(relationships)
                .withWarnings(warnings);
    }

    @Override
    public void execute(ResultReceiver result, ToolServices toolServices, CancellationService cancellationService) {
        // Importing first means every later statement runs against SQL Server tables; the cast
        // depends on the importer returning a SqlServerDataset.
        final SqlServerDataset dataset = (SqlServerDataset) datasetImporter.importIfNotOwned(inDataset,
                result, toolServices.getQueryServiceProvider(), cancellationService);
        // The source entity type is the one that holds the locator's location fields; its keys
        // drive both the bridge table and the result join.
        final List<SqlServerField> locationFields = locator.getLocationFields(dataset);
        final EntityType<SqlServerField> sourceEntityType = dataset.getEntityTypeForFields(locationFields);
        final SpatialReference spatialReferenceFromLocator = locator.getTargetSpatialReference();
        // The locator's spatial reference is converted once and reused for the shape table, the
        // normalization step and the geometry extent.
        final SpatialReferenceSqlServer targetSpatialReference = SpatialReferenceSqlServer.createSpatialReferenceSqlServer(spatialReferenceFromLocator);
        final String targetGeometryFieldInternalName = this.targetGeometryFieldName;

        // A query limited to the source entity type and its location fields. It feeds the locator
        // and is the "s" side of the bridge join.
        final QuerySpecification locationSourceQuery = dataset.getQuerySpec(sourceEntityType, locationFields);


        // An OID key named after the out field plus "_id" and made unique against the current
        // field names. For an out field "geo", the result is "geo_id" unless that name is already
        // taken.
        final SqlServerField newKeyField = new SqlServerField.Builder(SqlServer.getValidFieldName(targetGeometryFieldName + "_id",
                dataset.getFields().stream().map(Field::getName).collect(Collectors.toSet())),
                FieldType.OID).build();

        // The shape table's name is registered on the result before any SQL creates or fills it.
        final String shapeTable = tableNameGenerator.apply("locate_");
        result.addReference(new Reference(Reference.Type.TABLE, shapeTable));

        // The locator writes one row per located point, with the new key and the geometry column.
        // Its integer progress reports are forwarded as Empty updates tagged with the connector
        // id.
        locator.createShapeTable(dataset, locationSourceQuery, newKeyField, shapeTable,
                targetGeometryFieldInternalName, targetSpatialReference,
                progress -> result.update(new Empty(progress, dataset.getConnectorId())));

        // This must run before the bridge table is built, because the bridge copies newKeyField
        // values from the shape table. After renumbering, rows at the same existing point carry
        // that point's id.
        if (isNormalize) {
            updateKeyFieldInShapeTableToMatchExistingPoints(dataset, targetSpatialReference,
                    targetGeometryFieldInternalName, newKeyField, shapeTable, sqlRunner);
        }

        // The bridge table links source rows to shape rows, so the final query can reach a shape
        // through the source keys.
        String bridgeTable = tableNameGenerator.apply("locate_bridge_");
        result.addReference(new Reference(Reference.Type.TABLE, bridgeTable));

        // The source entity type's key fields, resolved against the dataset's fields. Both the
        // bridge columns and the final join conditions are built from them.
        final List<SqlServerField> sourceKeyFields = sourceEntityType.getKeyFields(dataset.getFields());


        // Indexes both sides of the location join for each location field that has a catalog id:
        // the source column, and a column of the same name in the shape table under the same
        // schema. Fields without a catalog id get no index.
        locationFields.stream()
                .filter(f -> f.getCatalogId() != null)
                .forEach(f -> {
                    indexService.newIndex(f.getCatalogId(), result);
                    String schema = f.getCatalogId().getSchema();
                    String col = f.getCatalogId().getColumn();
                    indexService.newIndex(CatalogId.createColumn(schema, shapeTable, col), result);
                });
        // SELECT INTO creates the bridge with the source key columns and the new key for every
        // source and shape row pair that the locator's predicate matches. A source row matching
        // several shape rows yields several bridge rows. One index covers the source keys and one
        // covers the new key, matching the two joins in the result query.
        final String createBridgeTableSql = StringTemplate.format(
                "SELECT * INTO ${bridgeTable} " +
                        " FROM (SELECT ${sourceKeyFieldSql},${newKeyField} FROM (${sourceQuery}) s " +
                        "JOIN ${shapeTable} t ON ${joinLocationFieldsSql}) bt;" +
                        "CREATE INDEX ${idxName1} ON ${bridgeTable} (${sourceKeyFieldIndexSql});" +
                        "CREATE INDEX ${idxName2} ON ${bridgeTable} (${newKeyField}); ")
                .put("sourceQuery", locationSourceQuery.getTableSource())
                .put("shapeTable", SqlServer.quoted(shapeTable))
                .put("bridgeTable", SqlServer.quoted(bridgeTable))
                .put("sourceKeyFieldSql", sourceKeyFields.stream().map(f -> "s." + SqlServer.quoted(f.getInternalName())).collect(Collectors.joining(",")))
                .put("newKeyField", SqlServer.quoted(newKeyField.getInternalName()))
                .put("joinLocationFieldsSql", locator.getJoinLocationFieldsSql(locationFields))
                .put("idxName1", SqlServer.generateRandomIdentifier("idx_"))
                .put("idxName2", SqlServer.generateRandomIdentifier("idx_"))
                .put("sourceKeyFieldIndexSql", sourceKeyFields.stream().map(f -> SqlServer.quoted(f.getInternalName())).collect(Collectors.joining(","))).build();
        // Runs the script with the dataset's query spec as its base, so the embedded source query
        // executes in the dataset's context.
        sqlRunner.execute(QuerySpecification.newInstance(createBridgeTableSql, dataset.getQuerySpec()));

        // The extent is computed over the entire shape table, so after normalization it reflects
        // every located point, including renumbered ones.
        final SqlServerField geometryField = new SqlServerField.Builder(targetGeometryFieldName, FieldType.GEOMETRY)
                .withInternalName(targetGeometryFieldInternalName)
                .withExtent(extentService.calculateExtent("SELECT * FROM " + SqlServer.quoted(shapeTable),
                        targetGeometryFieldName, targetSpatialReference))
                .withGeometryType(GeometryType.POINT).withSqlServerType(SqlServerType.GEOMETRY).build();

        // The spatial index is built only after the extent is known and the geometry field is
        // fully described.
        indexService.newSpatialIndex(shapeTable, geometryField, result);

        // LEFT JOINs keep every source row. A row with no bridge entry gets NULL for both the new
        // key and the geometry. The key is taken from the shape table, so it is NULL whenever the
        // shape row is missing.
        final QuerySpecification resultSql = QuerySpecification.newInstance(StringTemplate.format(
                "SELECT s.* " +
                        " ,${newKeyField}, " +
                        " ${newShapeField} " +
                        " FROM (${baseQuery}) s LEFT JOIN ${bridgeTable} ON ${sourceKeyFieldSql} " +
                        "LEFT JOIN ${shapeTable} ON ${shapeTableJoin}")
                        .put("baseQuery", dataset.getQuerySpec().getTableSource())
                        .put("bridgeTable", SqlServer.quoted(bridgeTable))
                        .put("sourceKeyFieldSql", sourceKeyFields.stream().map(f -> SqlServer.quoted(f.getInternalName())).map(f -> "s." + f + " = " + SqlServer.quoted(bridgeTable) + "." + f).collect(Collectors.joining(" AND ")))
                        .put("shapeTable", SqlServer.quoted(shapeTable))
                        .put("newKeyField", SqlServer.quoted(shapeTable, newKeyField.getInternalName()))
                        .put("shapeTableJoin", SqlServer.quoted(bridgeTable, newKeyField.getInternalName()) + " = " + SqlServer.quoted(shapeTable, newKeyField.getInternalName()))
                        .put("newShapeField", SqlServer.quoted(targetGeometryFieldInternalName)).build(),
                dataset.getQuerySpec());

        // The locator's warnings are passed on to the result dataset unchanged.
        SqlServerDataset resultDataset = createResultDataset(sqlRunner, dataset, sourceEntityType, locationFields, newKeyField, sourceKeyFields, resultSql, geometryField, locator.getWarnings(), isNormalize);
        result.update(resultDataset);
    }

    /**
     * Picks the result model. Without normalization, the result is always denormalized. With
     * normalization, it finds the fields whose cardinality matches the location fields. If those
     * include all source key fields, locations map row for row and the result stays denormalized.
     * Otherwise, those fields move into a new entity type keyed by the new key.
     */
    protected static SqlServerDataset createResultDataset(SQLServerSQLRunner sqlRunner, SqlServerDataset sourceDataset, EntityType<SqlServerField> sourceEntityType, List<SqlServerField> sourceLocationFields,
                                                          SqlServerField newKeyField, List<SqlServerField> sourceKeyFields, QuerySpecification resultSql, SqlServerField geometryField, List<Warning> warnings, boolean isNormalize) {

        if (isNormalize) {
            final Collection<SqlServerField> fieldsThatHaveSameCardinalityAsLocationFields = CardinalityService.getFieldsThatHaveSameCardinality(sourceDataset, sourceLocationFields, sqlRunner);
            if (fieldsThatHaveSameCardinalityAsLocationFields.containsAll(sourceKeyFields)) {
                return createDenormalizedDataset(sourceDataset, sourceEntityType, sourceKeyFields, resultSql, geometryField, warnings);
            } else {
                // Key fields of every entity type, without duplicates. They are excluded from the
                // moved fields so that each key stays in its own entity type.
                List<SqlServerField> allKeyFields = sourceDataset.getEntityTypes().stream().map(e -> e.getKeyFields(sourceDataset.getFields())).flatMap(Collection::stream).distinct().collect(Collectors.toList());
                return createNormalizedDataset(sourceDataset, sourceEntityType, newKeyField, resultSql, geometryField,
                        fieldsThatHaveSameCardinalityAsLocationFields.stream().filter(f -> !allKeyFields.contains(f)).collect(Collectors.toList()), warnings);
            }
        } else {
            return createDenormalizedDataset(sourceDataset, sourceEntityType, sourceKeyFields, resultSql, geometryField, warnings);
        }
    }

    /**
     * When the source entity type already has a geometry field, the new point goes into a separate
     * entity type with copied keys, linked one-to-one to the source. Otherwise, the geometry is
     * appended to the source entity type itself.
     */
    private static SqlServerDataset createDenormalizedDataset(SqlServerDataset sourceDataset, EntityType<SqlServerField> sourceEntityType,
                                                              List<SqlServerField> sourceKeyFields, QuerySpecification resultSql, SqlServerField geometryField, List<Warning> warnings) {
        if (sourceEntityType.getFields().stream().anyMatch(f -> f.getType() == FieldType.GEOMETRY)) {

            // Copies each source key under a name not yet used in the dataset, which the original
            // key already occupies. The linked map keeps key order so that the SELECT aliases and
            // the entity key names line up.
            Map<SqlServerField, SqlServerField> newKeyFields = sourceKeyFields.stream()
                    .collect(StreamUtils.toLinkedMap(f -> f, f -> {
                        String newKeyFieldName = SqlServer.getValidFieldName(f.getName(),
                                sourceDataset.getFields().stream().map(Field::getName).collect(Collectors.toSet()));
                        return new SqlServerField.Builder(f).withName(newKeyFieldName)
                                .withInternalName(newKeyFieldName).build();
                    }));

            // Wraps the result query to add each original key column again under its copy's name,
            // so the new entity type owns distinct key columns holding the same values.
            resultSql = QuerySpecification.newInstance(String.format("SELECT *,%s FROM (%s) s",
                    newKeyFields.entrySet().stream()
                            .map(e -> SqlServer.quoted(e.getKey().getInternalName()) + " AS " + SqlServer.quoted(e.getValue().getInternalName()))
                            .collect(Collectors.joining(",")), resultSql.getTableSource()), resultSql);

            // The new entity type is keyed by the copied names and holds the copies plus the
            // geometry. The geometry's display field is taken from the source entity type's
            // fields.
            EntityType<SqlServerField> entityType = new EntityType<>(newKeyFields.values().stream().map(AbstractField::getName).collect(Collectors.toList()),
                    ListUtils.merge(newKeyFields.values(),
                            Stream.of(new SqlServerField.Builder(geometryField).withDisplayField(FieldUtils.getDisplayField(sourceEntityType.getFields())).build())));
            // One-to-one, because the copied keys equal the source keys row for row.
            Relationship<EntityType<SqlServerField>> relationship = new Relationship<>(entityType, sourceEntityType, Relationship.Cardinality.ONE_TO_ONE);
            final List<EntityType<SqlServerField>> finalEntityTypes = ListUtils.merge(sourceDataset.getEntityTypes(), Stream.of(entityType));
            final List<Relationship<EntityType<SqlServerField>>> finalRelationships = ListUtils.merge(sourceDataset.getRelationships(), Stream.of(relationship));

            // The result state combines the source state with STATIC, since the shape and bridge
            // tables are fixed snapshots.
            return buildDataset(resultSql, finalRelationships, finalEntityTypes, sourceDataset.getName(),
                    sourceDataset.getConnectorId(), sourceDataset.getSourceItems(),
                    State.mix(sourceDataset.getState(), State.STATIC), warnings).build();
        } else {
            // The source entity type is matched by reference (==), so only that exact instance
            // gains the geometry field; all other entity types pass through unchanged.
            final List<EntityType<SqlServerField>> entityTypes = sourceDataset.getEntityTypes().stream()
                    .map(e -> {
                        if (e == sourceEntityType) {
                            return SharedEntityTypeUtil.generateEntityType(sourceEntityType, sourceEntityType.getKeyFieldNames(),
                                    ListUtils.merge(sourceEntityType.getFields(), Stream.of(new SqlServerField.Builder(geometryField).withDisplayField(
                                            FieldUtils.getDisplayField(sourceEntityType.getFields())).build())));
                        } else {
                            return e;
                        }
                    })
                    .collect(Collectors.toList());

            // Relationships are recomputed against the rebuilt entity types, because the source
            // entity type was replaced by a new instance.
            return buildDataset(resultSql, CardinalityService.getUpdatedRelationships(sourceDataset.getRelationships(),
                    entityTypes, null), entityTypes,
                    sourceDataset.getName(), sourceDataset.getConnectorId(), sourceDataset.getSourceItems(),
                    State.mix(sourceDataset.getState(), State.STATIC), warnings).build();
        }
    }

    /**
     * Builds a location entity type from the same-cardinality fields, the new key and the
     * geometry, keyed by the new key. It strips those fields from every existing entity type and
     * links the new type one-to-many to the source entity type.
     */
    private static SqlServerDataset createNormalizedDataset(SqlServerDataset sourceDataset, EntityType<SqlServerField> sourceEntityType, SqlServerField newKeyField,
                                                            QuerySpecification resultSql, SqlServerField geometryField,
                                                            Collection<SqlServerField> fieldsThatHaveSameCardinalityAsLocationFields, List<Warning> warnings) {
        List<SqlServerField> entityFields = new ArrayList<>(fieldsThatHaveSameCardinalityAsLocationFields);
        entityFields.add(newKeyField);
        // The display field is chosen from the moved fields and the new key, before the geometry
        // is added to the list.
        entityFields.add(new SqlServerField.Builder(geometryField).withDisplayField(FieldUtils.getDisplayField(entityFields)).build());

        EntityType<SqlServerField> entityType = SharedEntityTypeUtil.generateEntityType(sourceEntityType,
                Collections.singletonList(newKeyField.getName()), entityFields);

        final List<EntityType<SqlServerField>> finalEntityTypes = ListUtils.merge(
                sourceDataset.getEntityTypes().stream().map(e -> {
                    // Every existing entity type, including the source one, loses the moved
                    // fields, so each field belongs to a single entity type.
                    List<SqlServerField> fields = e.getFields()
                            .stream()
                            .filter(o -> !fieldsThatHaveSameCardinalityAsLocationFields.contains(o))
                            .collect(Collectors.toList());
                    return SharedEntityTypeUtil.generateEntityType(e, e.getKeyFieldNames(), fields);
                }),
                Stream.of(entityType));
        Relationship<EntityType<SqlServerField>> relationship = new Relationship<>(entityType, sourceEntityType, Relationship.Cardinality.ONE_TO_MANY);
        // Relationships are recomputed over the merged list, because every existing entity type
        // was regenerated with fewer fields.
        final List<Relationship<EntityType<SqlServerField>>> finalRelationships = CardinalityService.getUpdatedRelationships(ListUtils.merge(sourceDataset.getRelationships(), Stream.of(relationship)), finalEntityTypes, null);

        return buildDataset(resultSql, finalRelationships, finalEntityTypes,
                sourceDataset.getName(), sourceDataset.getConnectorId(), sourceDataset.getSourceItems(),
                State.mix(sourceDataset.getState(), State.STATIC), warnings).build();
    }

    /**
     * Renumbers the new key in the shape table. A located point that coincides with an existing
     * point in the same spatial reference reuses that point's integer id, shifted by the maxima of
     * the entity types before it, so equal locations share one key.
     */
    public static void updateKeyFieldInShapeTableToMatchExistingPoints(SqlServerDataset dataset, SpatialReference targetSpatialReference,
                                                                       String targetGeometryFieldInternalName,
                                                                       SqlServerField newKeyField, String shapeTable,
                                                                       SQLServerSQLRunner sqlRunner) {
        // The flag turns true only when some entity type has a single integer key and at least one
        // point field in the target spatial reference.
        boolean update = false;
        // Temp table names are collected separately from their SQL so the finally block can drop
        // each one.
        final List<String> tempTableNames = new ArrayList<>();
        final StringJoiner tempTables = new StringJoiner(";");
        final StringJoiner selectExistingOidSql = new StringJoiner(",");
        // Builds a sum of MAX(key) subqueries, one per contributing entity type, in loop order.
        final StringJoiner maxIdSql = new StringJoiner("+");
        for (EntityType<SqlServerField> entityType : dataset.getEntityTypes()) {
            final SqlServerField keyField = getSingleIntegerKeyField(dataset, entityType);
            if (keyField == null) {
                continue;
            }

            final List<SqlServerField> pointFieldsWithSameSref = getPointFieldsWithSameSref(targetSpatialReference, entityType);

            if (!pointFieldsWithSameSref.isEmpty()) {
                final QuerySpecification query = dataset.getQuerySpec(entityType, pointFieldsWithSameSref);
                // The offset is the sum of the maxima of earlier contributing entity types, and
                // empty for the first. If the first type's max id is 100, ids found in the second
                // type are returned as id + (100).
                final String idOffset = maxIdSql.length() == 0 ? "" : " + (" + maxIdSql + ")";
                for (final SqlServerField field : pointFieldsWithSameSref) {
                    String tempTable = SqlServer.generateRandomTableIdentifier("tmp");
                    tempTableNames.add(tempTable);
                    // Copies the key and the X and Y coordinates of one point field into a temp
                    // table indexed on (_sx, _sy), which speeds up the coordinate lookup below.
                    final String extractXYSql = StringTemplate.format(
                            "SELECT id, _sx, _sy into ${tempTable} FROM(SELECT ${sourceKeyField} id,${shapeX} _sx,${shapeY} _sy FROM (${sourceQuery}) t)s;" +
                            "CREATE INDEX ${index} ON ${tempTable} (_sx,_sy);")
                            .put("tempTable", SqlServer.quoted(tempTable))
                            .put("sourceKeyField", SqlServer.quoted(keyField.getInternalName()))
                            .put("sourceQuery", query.getTableSource())
                            .put("index", SqlServer.quoted(SqlServer.generateRandomIdentifier("idx_")))
                            .put("shapeX", String.format("%s.STX", SqlServer.quoted(field.getInternalName())))
                            .put("shapeY", String.format("%s.STY", SqlServer.quoted(field.getInternalName()))).build();
                    tempTables.add(extractXYSql);

                    // Adds one COALESCE argument for this field. It finds an existing id whose
                    // coordinates are within 0.00000001 of the shape row c on both axes, plus this
                    // entity type's offset, and it is NULL when nothing is that close.
                    selectExistingOidSql.add(StringTemplate.format(
                            "((SELECT TOP 1 id FROM ${temptable} WHERE ABS(_sx - c._sx) < 0.00000001 AND ABS(_sy - c._sy) < 0.00000001)${idOffset})")
                            .put("temptable", SqlServer.quoted(tempTable))
                            .put("idOffset", idOffset).build());
                }
                // The max is added after all of this entity type's fields, so it offsets only the
                // entity types that come later.
                maxIdSql.add(StringTemplate.format("(SELECT MAX(${keyField}) FROM (${sourceQuery}) s)")
                        .put("keyField", SqlServer.quoted(keyField.getInternalName()))
                        .put("sourceQuery", query.getTableSource()).build());
                update = true;
            }
        }

        // When no entity type qualifies, nothing runs and the shape keys keep the values the
        // locator wrote.
        if (update) {
            try {
                // The first batch creates and indexes every temp table, then adds the _sx and _sy
                // columns to the shape table.
                final QuerySpecification createTempTables = QuerySpecification.newInstance(StringTemplate.format(
                        tempTables.toString() +
                                "ALTER TABLE ${shapeTable} ADD _sx float, _sy float; ")
                        .put("shapeTable", SqlServer.quoted(shapeTable)).build(), dataset.getQuerySpec());

                // This runs as its own batch after the ALTER TABLE, so these statements can
                // compile against the new _sx and _sy columns. Each shape row takes the id of the
                // first existing point within 0.00000001 on both axes, plus the MAX ids of earlier
                // entity types, trying the temp tables in entity type order and then field order.
                // A row with no match gets the sum of
                // every contributing MAX id plus its own key. With maxima 100 and 50, an unmatched
                // key 3 becomes 153, which lands above every reused id as long as ids are not
                // negative.
                final QuerySpecification sql = QuerySpecification.newInstance(StringTemplate.format(
                        "UPDATE ${shapeTable} SET _sx=${shapeX},_sy=${shapeY};" +
                                "CREATE INDEX ${index} ON ${shapeTable} (_sx,_sy);" +
                                "UPDATE ${shapeTable} " +
                                " SET ${newKeyField}=COALESCE(${selectExistingOidSql}, " +
                                "  (${maxIdSql}) + ${newKeyField}) FROM ${shapeTable} c;" +
                                "DROP INDEX ${index} on ${shapeTable};" +
                                "ALTER TABLE ${shapeTable} DROP COLUMN _sx, _sy;")
                        .put("shapeTable", SqlServer.quoted(shapeTable))
                        .put("index", SqlServer.quoted(SqlServer.generateRandomIdentifier("idx_")))
                        .put("newKeyField", SqlServer.quoted(newKeyField.getInternalName()))
                        .put("maxIdSql", maxIdSql)
                        .put("selectExistingOidSql", selectExistingOidSql)
                        .put("shapeX", String.format("%s.STX", SqlServer.quoted(targetGeometryFieldInternalName)))
                        .put("shapeY", String.format("%s.STY", SqlServer.quoted(targetGeometryFieldInternalName)))
                        .build(), dataset.getQuerySpec());
                // The temp tables and new columns must exist before the update batch runs.
                sqlRunner.execute(createTempTables);
                sqlRunner.execute(sql);
            } finally {
                // Temp tables are dropped whether or not the batches succeed. The shape table's
                // _sx and _sy columns are dropped only by the update batch itself.
                tempTableNames.forEach(table -> DBUtils.safeDeleteTable(table, sqlRunner));
            }
        }
    }

    /**
     * Everything that depends on how locations are read. execute calls getLocationFields first,
     * then getTargetSpatialReference, createShapeTable, getJoinLocationFieldsSql and finally
     * getWarnings.
     */
    public interface Locator {

        /**
         * Must create targetTable with the newKeyField column and a point column named
         * targetGeometryFieldInternalName in the given spatial reference. execute reads that
         * column's STX and STY and joins on the new key.
         */
        void createShapeTable(SqlServerDataset sourceDataset,
                              QuerySpecification locationSourceQuery,
                              SqlServerField newKeyField,
                              String targetTable,
                              String targetGeometryFieldInternalName,
                              SpatialReferenceSqlServer targetSpatialReferenceSqlServer,
                              IntConsumer progressListener);

        /**
         * Fixes the spatial reference of the created points; it is also the one existing point
         * fields must share to be reused during normalization.
         */
        SpatialReference getTargetSpatialReference();

        /**
         * The fields that locate a row; execute derives the source entity type and the source
         * query from them.
         */
        List<SqlServerField> getLocationFields(SqlServerDataset sourceDataset);

        /**
         * Defaults to no warnings; a locator can override it to report problems found while
         * locating.
         */
        default List<Warning> getWarnings() {
            return Collections.emptyList();
        }

        /**
         * Returns a join condition between the source query aliased "s" and the shape table
         * aliased "t", used when the bridge table is built.
         */
        String getJoinLocationFieldsSql(List<SqlServerField> locationFields);

    }

}
