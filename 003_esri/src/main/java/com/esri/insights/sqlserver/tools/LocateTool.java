/*
 * Adds a point geometry to a SQL Server dataset by locating its rows from coordinate or address
 * fields through a pluggable Locator. The result is a new dataset whose query joins the located
 * points back onto the source rows. execute imports the input when needed and has the Locator
 * write a shape table of points keyed by a new OID field. When normalizing, it rewrites those keys
 * so points that coincide with existing points reuse their ids. It then builds a bridge table that
 * pairs each source key with a shape key. createResultDataset decides whether the geometry joins
 * the source entity type, a one-to-one companion, or a new entity type that takes the fields
 * sharing the location fields' cardinality.
 */
package com.esri.insights.sqlserver.tools;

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
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One locate run whose settings are all fixed at construction; instances come only from create,
 * since the constructor is private.
 */
public final class LocateTool<P extends LocateParameters.Params> implements Tool {

    /**
     * Input as handed over by the result provider; execute imports it into SQL Server first when
     * the connector does not own it.
     */
    private final Dataset<? extends Field> inDataset;
    private final SQLServerSQLRunner sqlRunner;
    private final ExtentService extentService;
    /**
     * Turns a prefix such as "locate_" into a table name; create supplies
     * SqlServer::generateRandomTableIdentifier, so each call gives a fresh name for the shape and
     * bridge tables.
     */
    private final Function<String, String> tableNameGenerator;
    private final DatasetImporterSqlServer datasetImporter;
    /**
     * Output field name from the parameters: used as the geometry column name in the shape table
     * and as the result field's name, and suffixed with "_id" for the new key field.
     */
    private final String targetGeometryFieldName;
    /**
     * When set, shape keys are remapped to existing point ids and the result may split fields off
     * into a new entity type.
     */
    private final boolean isNormalize;
    /**
     * Produces and joins the located points; create picks a coordinate or an address
     * implementation.
     */
    private final Locator locator;
    private final IndexService indexService;

    private LocateTool(Dataset<? extends Field> dataset,
                       P parameters,
                       ExtentService extentService,
                       SQLServerSQLRunner sqlRunner,
                       Function<String, String> tableNameGenerator,
                       DatasetImporterSqlServer datasetImporter,
                       Locator locator,
                       IndexService indexService) {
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
     * Returns null when the connector lacks write permission or the parameters are neither
     * coordinate nor address parameters, so callers must check the result. Both branches fetch the
     * input dataset from the result provider; the address branch also builds a geocode service
     * from the URL, token and source country.
     */
    @SuppressWarnings("unchecked")
    public static <P extends LocateParameters.Params> LocateTool<P> create(LocateParameters<P> parameters,
                                                          ResultProvider resultProvider,
                                                          SqlServerConnector connector) {
        // Stays null unless one of the branches below matches.
        LocateTool<P> tool = null;
        P params = parameters.getParams();
        if (connector.hasWritePermission()) {
            if (params instanceof LocateParameters.LocateCoordinateParameters) {
                Dataset<? extends Field> dataset = resultProvider.get(params.getDataset(), Dataset.class);
                tool = new LocateTool<>(dataset,
                        params,
                        connector.getExtentService(),
                        connector.getSqlRunner(),
                        SqlServer::generateRandomTableIdentifier,
                        connector.getDatasetImporter(),
                        new CoordinateLocator((LocateParameters.LocateCoordinateParameters) params, connector.getSqlRunner()),
                        connector.getIndexService()
                );
            } else if (params instanceof LocateParameters.LocateAddressesParameters) {
                Dataset<? extends Field> dataset = resultProvider.get(params.getDataset(), Dataset.class);
                LocateParameters.LocateAddressesParameters addressesParameters = (LocateParameters.LocateAddressesParameters) params;
                tool = new LocateTool<>(dataset,
                        params,
                        connector.getExtentService(),
                        connector.getSqlRunner(),
                        SqlServer::generateRandomTableIdentifier,
                        connector.getDatasetImporter(),
                        new AddressLocator(
                                connector.getSqlRunner(),
                                connector.getGeocodeFactory().createGeocodeService(
                                        addressesParameters.getServiceUrl(),
                                        addressesParameters.getToken(),
                                        addressesParameters.getSourceCountry()
                                ),
                                addressesParameters
                        ),
                        connector.getIndexService()
                );
            }
        }
        return tool;
    }

    /**
     * Collects the point fields of an entity type whose spatial reference matches the target;
     * these are the only fields whose ids can be reused by coordinate match. Each field's extent
     * is cast to ExtentSqlServer, so it must be of that type.
     */
    private static List<SqlServerField> getPointFieldsWithSameSref(SpatialReference targetSpatialReference, EntityType<SqlServerField> entityType) {
        return entityType.getFields()
                .stream()
                .filter(f -> f.getGeometryType() == GeometryType.POINT)
                .filter(f -> ((ExtentSqlServer) f.getExtent()).getSpatialReference().isEqualTo(targetSpatialReference)) // wkid or WKT to be the same
                .collect(Collectors.toList());
    }

    /**
     * Returns the key field only for an entity type with exactly one key name whose field type is
     * integer. For keys ["a","b"] or a single text key it returns null, and the caller then skips
     * that entity type.
     */
    private static SqlServerField getSingleIntegerKeyField(
            SqlServerDataset dataset,
            EntityType<SqlServerField> entityType) {
        if (entityType.getKeyFieldNames().size() != 1) {
            return null;
        }
        SqlServerField keyField = dataset.getField(entityType.getKeyFieldNames().get(0));
        if (!keyField.getType().isInteger()) {
            return null;
        }
        return keyField;
    }

    /**
     * Fills a builder with everything except the final build, attaching the locator's warnings so
     * problems found while locating travel with the result.
     */
    private SqlServerDataset.Builder buildDataset(QuerySpecification query,
                                                  List<Relationship<EntityType<SqlServerField>>> relationships,
                                                  List<EntityType<SqlServerField>> entityTypes,
                                                  String name,
                                                  String connectorId,
                                                  List<SqlServerDataset.SourceFeatureLayerItem> sourceItems,
                                                  State state) {
        return new SqlServerDataset.Builder()
                .withQuerySpec(query)
                .withName(name)
                .withConnectorId(connectorId)
                .withEntityTypes(entityTypes)
                .withSourceItems(sourceItems)
                .withState(state)
                .withRelationships(relationships)
                .withWarnings(locator.getWarnings());
    }

    /**
     * Steps run in a fixed order. The shape table must exist before keys are remapped, and
     * remapping must finish before the bridge table copies the shape keys, or the bridge would
     * hold the unmapped values.
     */
    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices) {
        // 1.import if needed
        SqlServerDataset dataset = (SqlServerDataset) datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider());

        // 2.get location fields
        List<SqlServerField> locationFields = locator.getLocationFields(dataset);
        // The entity type that owns the location fields; its key fields later link source rows to
        // located points.
        EntityType<SqlServerField> sourceEntityType = dataset.getEntityTypeForFields(locationFields);

        // 3.common setup
        SpatialReference spatialReferenceFromLocator = locator.getTargetSpatialReference();
        // Wraps the locator's reference in the SQL Server form that createShapeTable and the
        // extent calculation take.
        final SpatialReferenceSqlServer targetSpatialReference = new SpatialReferenceSqlServer(spatialReferenceFromLocator);
        // Internal and display names of the geometry are the same here, so both name the shape
        // table's geometry column.
        String targetGeometryFieldInternalName = targetGeometryFieldName;

        // Query limited to the location fields of that entity type; the locator reads it and the
        // bridge join scans it.
        QuerySpecification locationSourceQuery = dataset.getQuerySpec(sourceEntityType, locationFields);
        // Key for the located points, named from the output field plus "_id": "geo" yields the
        // candidate "geo_id", passed with the dataset's current field names to
        // SqlServer.getValidFieldName.
        SqlServerField newKeyField = new SqlServerField.Builder(
                SqlServer.getValidFieldName(
                        targetGeometryFieldName + "_id",
                        dataset
                                .getFields()
                                .stream()
                                .map(Field::getName)
                                .collect(Collectors.toSet())),
                FieldType.OID)
                .build();

        // The shape table is added as a reference before the locator fills it. Progress values
        // from the locator are forwarded as Empty updates tagged with the connector id.
        String shapeTable = tableNameGenerator.apply("locate_");
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, shapeTable));
        locator.createShapeTable(dataset,
                locationSourceQuery,
                newKeyField,
                shapeTable,
                targetGeometryFieldInternalName,
                targetSpatialReference,
                p -> resultReceiver.update(new Empty(p, dataset.getConnectorId())));

        // 3.1 get oids from existing points if any
        if (isNormalize) {
            // Must run while the shape table stands alone, because the bridge step below copies
            // its key column.
            updateKeyFieldInShapeTableToMatchExistingPoints(dataset,
                    targetSpatialReference,
                    targetGeometryFieldInternalName,
                    newKeyField,
                    shapeTable);
        }

        // 4 join the shape_temp_table into edited_source on match on fields
        String bridgeTable = tableNameGenerator.apply("locate_bridge_");
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, bridgeTable));
        // Source key fields identify each row in both the bridge table and the final join.
        List<SqlServerField> sourceKeyFields = sourceEntityType.getKeyFields(dataset.getFields());

        // index source and shape tables
        locationFields.stream()
                .filter(f -> f.getCatalogId() != null)
                .forEach(f -> {
                    // For each location field tied to a catalog column, indexes that column in the
                    // source and the column of the same schema and name in the shape table, the
                    // two sides of the location join.
                    indexService.newIndex(f.getCatalogId(), resultReceiver);
                    String schema = f.getCatalogId().getSchema();
                    String col = f.getCatalogId().getColumn();
                    indexService.newIndex(CatalogId.createColumn(
                            schema,
                            shapeTable,
                            col), resultReceiver);
                });

        //@formatter:off
        String createBridgeTableSql = StringTemplate.format("SELECT * INTO ${bridgeTable} "
                + " FROM ("
                + "   SELECT ${sourceKeyFieldSql},"
                +                 "${newKeyField}"
                + "   FROM (${sourceQuery}) s"
                + " JOIN ${shapeTable} t ON ${joinLocationFieldsSql}"
                + ") bt;"
                + "CREATE INDEX ${idxName} ON ${bridgeTable} (${newKeyField}); ")
        //@formatter:on
                .put("sourceQuery", locationSourceQuery.getTableSource())
                .put("shapeTable", SqlServer.quoted(shapeTable))
                .put("bridgeTable", SqlServer.quoted(bridgeTable))
                .put("sourceKeyFieldSql", sourceKeyFields.stream()
                        .map(f -> "s." + SqlServer.quoted(f.getInternalName()))
                        .collect(Collectors.joining(",")))
                .put("newKeyField", SqlServer.quoted(newKeyField.getInternalName()))
                .put("joinLocationFieldsSql", locator.getJoinLocationFieldsSql(locationFields))
                .put("idxName", SqlServer.generateRandomIdentifier("idx_"))
                .build();
        // The inner JOIN keeps only source rows that found a point, one bridge row per source key
        // and shape key pair. Rows with no match fall out here and reappear with NULL geometry
        // through the LEFT JOINs of the result query. The bridge is indexed on the new key for
        // that second join.
        sqlRunner.execute(QuerySpecification.newInstance(createBridgeTableSql, dataset.getQuerySpec()));

        // 5 update result dataset query
        SqlServerField geometryField = new SqlServerField.Builder(targetGeometryFieldName, FieldType.GEOMETRY)
                .withInternalName(targetGeometryFieldInternalName)
                .withExtent(extentService.calculateExtent("SELECT * FROM " + SqlServer.quoted(shapeTable), targetGeometryFieldName, targetSpatialReference))
                .withGeometryType(GeometryType.POINT)
                .withSqlServerType(SqlServerType.GEOMETRY)
                .build();
        // The field's extent was computed from the filled shape table, so it covers only located
        // points; the spatial index goes on the same column.
        indexService.newSpatialIndex(shapeTable, geometryField, resultReceiver);
        // Joins the whole dataset query, not only the location entity type, to the bridge on every
        // source key and then to the shape table on the new key. With one key "id" the first
        // condition reads s.id = bridge.id, quoted; several keys are joined by AND. The LEFT JOINs
        // keep every source row.
        QuerySpecification resultSql = QuerySpecification.newInstance(StringTemplate.format("SELECT s.* "
                + " ,${newKeyField}, "
                + " ${newShapeField} "
                + " FROM (${baseQuery}) s"
                + " LEFT JOIN ${bridgeTable} ON ${sourceKeyFieldSql}"
                + " LEFT JOIN ${shapeTable} ON ${shapeTableJoin}")
                .put("baseQuery", dataset.getQuerySpec().getTableSource())
                .put("bridgeTable", SqlServer.quoted(bridgeTable))
                .put("sourceKeyFieldSql", sourceKeyFields.stream()
                        .map(SqlServerField::getInternalName)
                        .map(f -> SqlServer.quoted(f))
                        .map(f -> "s." + f + " = " + SqlServer.quoted(bridgeTable)
                                + "." + f)
                        .collect(Collectors.joining(" AND ")))
                .put("shapeTable", SqlServer.quoted(shapeTable))
                .put("newKeyField", SqlServer.quoted(shapeTable, newKeyField.getInternalName()))
                .put("shapeTableJoin", SqlServer.quoted(bridgeTable, newKeyField.getInternalName())
                        + " = "
                        + SqlServer.quoted(shapeTable, newKeyField.getInternalName()))
                .put("newShapeField", SqlServer.quoted(targetGeometryFieldInternalName))
                .build(), dataset.getQuerySpec());

        // Builds the dataset metadata that matches the columns of this query.
        SqlServerDataset result = createResultDataset(dataset, sourceEntityType, locationFields, newKeyField, sourceKeyFields, resultSql, geometryField);
        resultReceiver.update(result);
    }

    /**
     * In normalize mode CardinalityService reports which fields share the location fields'
     * cardinality. If those include every source key field, each located point belongs to one
     * source row and the geometry stays denormalized. Otherwise the shared-cardinality fields that
     * are not a key of any entity type move into a new entity type keyed by the new key field.
     */
    private SqlServerDataset createResultDataset(SqlServerDataset sourceDataset,
                                                 EntityType<SqlServerField> sourceEntityType,
                                                 List<SqlServerField> sourceLocationFields,
                                                 SqlServerField newKeyField,
                                                 List<SqlServerField> sourceKeyFields,
                                                 QuerySpecification resultSql,
                                                 SqlServerField geometryField) {
        if (isNormalize) {
            Collection<SqlServerField> fieldsThatHaveSameCardinalityAsLocationFields = CardinalityService.getFieldsThatHaveSameCardinality(sourceDataset, sourceLocationFields, sqlRunner);
            // An empty list of source key fields also passes containsAll and takes the
            // denormalized path.
            if (fieldsThatHaveSameCardinalityAsLocationFields.containsAll(sourceKeyFields)) {
                return createDenormalizedDataset(sourceDataset, sourceEntityType, sourceKeyFields, resultSql, geometryField);
            } else {
                // split
                List<SqlServerField> allKeyFields = sourceDataset.getEntityTypes().stream()
                        .map(e -> e.getKeyFields(sourceDataset.getFields()))
                        .flatMap(Collection::stream)
                        .distinct()
                        .collect(Collectors.toList());
                // Example: rows keyed by order_id and located by city, where city and state are
                // returned as sharing cardinality but order_id is not, give a new entity type
                // holding city, state, the new key and the geometry.
                return createNormalizedDataset(sourceDataset, sourceEntityType, newKeyField, resultSql, geometryField,
                        fieldsThatHaveSameCardinalityAsLocationFields
                        .stream()
                        .filter(f -> !allKeyFields.contains(f))
                        .collect(Collectors.toList())
                );
            }
        } else {
            // Without normalization the geometry always stays with the source rows, and no
            // cardinality query runs.
            return createDenormalizedDataset(sourceDataset, sourceEntityType, sourceKeyFields, resultSql, geometryField);
        }
    }

    /**
     * When the source entity type already has a geometry field, the new point goes into a separate
     * entity type related one to one. Otherwise the geometry field is appended to the source
     * entity type itself.
     */
    private SqlServerDataset createDenormalizedDataset(SqlServerDataset sourceDataset,
            EntityType<SqlServerField> sourceEntityType,
            List<SqlServerField> sourceKeyFields,
            QuerySpecification resultSql,
            SqlServerField geometryField) {
        // Only the source entity type is checked for an existing geometry field.
        if (sourceEntityType.getFields().stream().anyMatch(f -> f.getType() == FieldType.GEOMETRY)) {
            // Each source key gets a copy under a name from SqlServer.getValidFieldName, checked
            // against the dataset's field names. The linked map keeps the keys' order, so the
            // SELECT list and the entity type's key list match.
            Map<SqlServerField, SqlServerField> newKeyFields = sourceKeyFields.stream().collect(StreamUtils.toLinkedMap(
                    Function.identity(),
                    f -> {
                        String newKeyFieldName = SqlServer.getValidFieldName(
                                f.getName(),
                                sourceDataset
                                        .getFields()
                                        .stream()
                                        .map(Field::getName)
                                        .collect(Collectors.toSet()));
                        return new SqlServerField.Builder(f)
                                .withName(newKeyFieldName)
                                .withInternalName(newKeyFieldName)
                                .build();
                    }
            ));
            // wrap the previous query and select copies of the key fields under their new names
            resultSql = QuerySpecification.newInstance(
                    String.format("SELECT *,%s FROM (%s) s",
                            newKeyFields.entrySet().stream()
                                    .map(e -> SqlServer.quoted(e.getKey().getInternalName()) + " AS " + SqlServer.quoted(e.getValue().getInternalName()))
                                    .collect(Collectors.joining(",")),
                            resultSql.getTableSource()),
                    resultSql);

            // new entity type for the located geometry, related one to one to the source
            EntityType<SqlServerField> entityType = new EntityType<>(
                    newKeyFields.values()
                            .stream()
                            .map(AbstractField::getName)
                            .collect(Collectors.toList()),
                    ListUtils.merge(newKeyFields.values(),
                            Stream.of(new SqlServerField.Builder(geometryField)
                                    .withDisplayField(FieldUtils.getDisplayField(sourceEntityType.getFields()))
                                    .build())));
            // The new entity type carries copies of the source keys, one per source row, so it
            // relates to the source one to one.
            Relationship<EntityType<SqlServerField>> relationship = new Relationship<>(entityType, sourceEntityType, Relationship.Cardinality.ONE_TO_ONE);
            // Source entity types and relationships are kept as they are, and the new ones are
            // appended.
            List<EntityType<SqlServerField>> finalEntityTypes = ListUtils.merge(sourceDataset.getEntityTypes(), Stream.of(entityType));
            List<Relationship<EntityType<SqlServerField>>> finalRelationships = ListUtils.merge(sourceDataset.getRelationships(), Stream.of(relationship));
            // The result reads the shape and bridge tables written by execute; its state is mixed
            // with STATIC in each branch.
            return buildDataset(resultSql,
                    finalRelationships,
                    finalEntityTypes,
                    sourceDataset.getName(),
                    sourceDataset.getConnectorId(),
                    sourceDataset.getSourceItems(),
                    State.mix(sourceDataset.getState(), State.STATIC)
            ).build();
        } else {
            List<EntityType<SqlServerField>> entityTypes =
                    sourceDataset.getEntityTypes().stream()
                            .map(e -> {
                                // Matches by reference, so sourceEntityType must be the very
                                // instance the dataset holds; an equal copy would be left without
                                // geometry.
                                if (e == sourceEntityType) {
                                    // Keeps the key names and appends the geometry, whose display
                                    // field is picked from the entity type's existing fields.
                                    return new EntityType<SqlServerField>(sourceEntityType.getKeyFieldNames(),
                                            ListUtils.merge(sourceEntityType.getFields(),
                                                    Stream.of(new SqlServerField.Builder(geometryField)
                                                            .withDisplayField(FieldUtils.getDisplayField(sourceEntityType.getFields()))
                                                            .build())));
                                }
                                return e;
                            })
                            .collect(Collectors.toList());
            // Relationships are recomputed against the rebuilt list, because the source entity
            // type was replaced by a new instance.
            return buildDataset(resultSql,
                    CardinalityService.getUpdatedRelationships(sourceDataset.getRelationships(), entityTypes, null),
                    entityTypes,
                    sourceDataset.getName(),
                    sourceDataset.getConnectorId(),
                    sourceDataset.getSourceItems(),
                    State.mix(sourceDataset.getState(), State.STATIC)
            ).build();
        }
    }

    /**
     * Moves the given fields into a new entity type keyed only by the new key field and adds that
     * key and the geometry. The display field is chosen from the moved fields plus the key, before
     * the geometry is added.
     */
    private SqlServerDataset createNormalizedDataset(SqlServerDataset sourceDataset,
                                                     EntityType<SqlServerField> sourceEntityType,
                                                     SqlServerField newKeyField,
                                                     QuerySpecification resultSql,
                                                     SqlServerField geometryField,
                                                     Collection<SqlServerField> fieldsThatHaveSameCardinalityAsLocationFields) {
        List<SqlServerField> entityFields = new ArrayList<>(fieldsThatHaveSameCardinalityAsLocationFields);
        entityFields.add(newKeyField);
        entityFields.add(new SqlServerField.Builder(geometryField)
                .withDisplayField(FieldUtils.getDisplayField(entityFields))
                .build());
        EntityType<SqlServerField> entityType = new EntityType<>(
                Collections.singletonList(newKeyField.getName()),
                entityFields
        );
        // previous entity types without the moved fields, plus the new one
        List<EntityType<SqlServerField>> finalEntityTypes =
                ListUtils.merge(
                        sourceDataset.getEntityTypes()
                                .stream()
                                .map(e -> {
                                    // Each existing entity type loses the moved fields but keeps
                                    // its key names. The caller already filtered key fields out,
                                    // so keys stay in place.
                                    List<SqlServerField> fields = e.getFields()
                                            .stream()
                                            .filter(o -> !fieldsThatHaveSameCardinalityAsLocationFields.contains(o))
                                            .collect(Collectors.toList());
                                    return new EntityType<>(e.getKeyFieldNames(), fields);
                                })
                        ,
                        Stream.of(entityType));

        // One located point may serve many source rows, so the new entity type is on the one side.
        Relationship<EntityType<SqlServerField>> relationship =
                new Relationship<>(entityType, sourceEntityType, Relationship.Cardinality.ONE_TO_MANY);

        // The appended relationship and the existing ones are reconciled with the rebuilt entity
        // types, which are new instances.
        List<Relationship<EntityType<SqlServerField>>> finalRelationships = CardinalityService.getUpdatedRelationships(
                ListUtils.merge(sourceDataset.getRelationships(), Stream.of(relationship)),
                finalEntityTypes,
                null
        );
        return buildDataset(resultSql,
                finalRelationships,
                finalEntityTypes,
                sourceDataset.getName(),
                sourceDataset.getConnectorId(),
                sourceDataset.getSourceItems(),
                State.mix(sourceDataset.getState(), State.STATIC)
        ).build();
    }

    /**
     * Rewrites the shape table's keys. A located point lying within 0.00000001 in both X and Y of
     * an existing point takes that point's id, and every other point gets its key shifted past the
     * existing ids. Only entity types with a single integer key and point fields in the target
     * spatial reference take part.
     */
    private void updateKeyFieldInShapeTableToMatchExistingPoints(
            SqlServerDataset dataset,
            SpatialReference targetSpatialReference,
            String targetGeometryFieldInternalName,
            SqlServerField newKeyField,
            String shapeTable) {
        // Set once any entity type qualifies; while false, no SQL runs and no temp table is made.
        boolean update = false;
        List<String> tempTableNames = new ArrayList<>();
        StringJoiner tempTables = new StringJoiner(";");
        // Holds one TOP 1 id lookup per point field, joined by commas as COALESCE arguments, so
        // earlier entity types and fields win when several match.
        StringJoiner selectExistingOidSql = new StringJoiner(",");
        // Sums one MAX(key) per qualifying entity type; the sum is the offset added to unmatched
        // keys.
        StringJoiner maxIdSql = new StringJoiner("+");
        for (EntityType<SqlServerField> entityType : dataset.getEntityTypes()) {
            // TODO support compound keys and other key types than integer
            SqlServerField keyField = getSingleIntegerKeyField(dataset, entityType);
            // Compound or non-integer keys cannot be offset by a MAX, so those entity types are
            // skipped.
            if (keyField == null) {
                continue;
            }
            List<SqlServerField> pointFieldsWithSameSref = getPointFieldsWithSameSref(targetSpatialReference, entityType);
            if (!pointFieldsWithSameSref.isEmpty()) {
                QuerySpecification query = dataset.getQuerySpec(entityType, pointFieldsWithSameSref);
                // create temp table
                for (SqlServerField field : pointFieldsWithSameSref) {
                    // Each point field gets its own temp table of id and STX/STY coordinates,
                    // indexed on the coordinates for the tolerance lookups.
                    String tempTable = SqlServer.generateRandomTableIdentifier("tmp");
                    tempTableNames.add(tempTable);
                    //@formatter:off
                    String extractXYSql = StringTemplate.format("SELECT id, _sx, _sy into ${tempTable} "
                            + "FROM("
                            + "SELECT "
                            + "${sourceKeyField} id,"
                            + "${shapeX} _sx,"
                            + "${shapeY} _sy "
                            + "FROM (${sourceQuery}) t)s;"
                            + "CREATE INDEX ${index} ON ${tempTable} (_sx,_sy);")
                    //@formatter:on
                            .put("tempTable", SqlServer.quoted(tempTable))
                            .put("sourceKeyField", SqlServer.quoted(keyField.getInternalName()))
                            .put("sourceQuery", query.getTableSource())
                            .put("index", SqlServer.quoted(SqlServer.generateRandomIdentifier("idx_")))
                            .put("shapeX", String.format("%s.STX", SqlServer.quoted(field.getInternalName())))
                            .put("shapeY", String.format("%s.STY", SqlServer.quoted(field.getInternalName())))
                            .build();
                    // Statements for all temp tables are collected with ";" and run together
                    // before the shape table update.
                    tempTables.add(extractXYSql);
                    // c is the alias given to the shape table in the update below. The lookup
                    // compares absolute differences in the units of the spatial reference.
                    selectExistingOidSql.add(StringTemplate.format("(SELECT TOP 1 id FROM ${temptable} WHERE ABS(_sx - c._sx) < 0.00000001 AND ABS(_sy - c._sy) < 0.00000001)")
                            .put("temptable", SqlServer.quoted(tempTable))
                            .build());
                }
                // Example: MAX 50 here and 20 for another entity type give an offset of 70, so an
                // unmatched shape key 3 becomes 73. If a MAX is NULL because its query has no
                // rows, the sum and so the fallback are NULL.
                maxIdSql.add(StringTemplate.format("(SELECT MAX(${keyField}) FROM (${sourceQuery}) s)")
                        .put("keyField", SqlServer.quoted(keyField.getInternalName()))
                        .put("sourceQuery", query.getTableSource())
                        .build());
                update = true;
            }
        }
        if (update) {
            // The temp tables and the _sx/_sy columns are created by a first statement that runs
            // before the update, which reads them.
            try {
                // 1- create temp tables and add _sx _sy
                QuerySpecification createTempTables = QuerySpecification.newInstance(
                        StringTemplate.format(tempTables.toString()
                                + "ALTER TABLE ${shapeTable} ADD _sx float, _sy float; ")
                                .put("shapeTable", SqlServer.quoted(shapeTable)).build(),
                        dataset.getQuerySpec());

                // 2- match on x/y within a small tolerance to existing points
                //@formatter:off
                QuerySpecification sql = QuerySpecification.newInstance(StringTemplate.format("UPDATE ${shapeTable} "
                        + "SET _sx=${shapeX},"
                        + "_sy=${shapeY};"
                        + "CREATE INDEX ${index} ON ${shapeTable} (_sx,_sy);"
                        + "UPDATE ${shapeTable} "
                        + " SET ${newKeyField}=COALESCE(${selectExistingOidSql}, "
                        + "  (${maxIdSql}) + ${newKeyField}) "
                        + "FROM ${shapeTable} c;"
                        + "DROP INDEX ${index} on ${shapeTable};"
                        + "ALTER TABLE ${shapeTable} DROP COLUMN _sx, _sy;")
                //@formatter:on
                        .put("shapeTable", SqlServer.quoted(shapeTable))
                        .put("index", SqlServer.quoted(SqlServer.generateRandomIdentifier("idx_")))
                        .put("newKeyField", SqlServer.quoted(newKeyField.getInternalName()))
                        .put("maxIdSql", maxIdSql)
                        .put("selectExistingOidSql", selectExistingOidSql)
                        .put("shapeX", String.format("%s.STX", SqlServer.quoted(targetGeometryFieldInternalName)))
                        .put("shapeY", String.format("%s.STY", SqlServer.quoted(targetGeometryFieldInternalName)))
                        .build(), dataset.getQuerySpec());
                sqlRunner.execute(createTempTables);
                // Fills _sx/_sy from the located geometry and indexes them. Each key is then set
                // to the first matching existing id or to the offset key. Finally the index and
                // the helper columns are dropped, so the shape table ends with the columns the
                // locator created.
                sqlRunner.execute(sql);
            } finally {
                // Runs even when a statement fails; every recorded temp table name is passed to
                // DBUtils.safeDeleteTable.
                tempTableNames.forEach(table -> DBUtils.safeDeleteTable(table, sqlRunner));
            }
        }
    }

    /**
     * Contract relied on by LocateTool: createShapeTable must write a table named shapeTable
     * holding newKeyField, a point geometry column named targetGeometryFieldName in the target
     * spatial reference, and the columns the join condition refers to.
     */
    public interface Locator {

        void createShapeTable(SqlServerDataset dataset,
                              QuerySpecification locationSourceQuery,
                              SqlServerField newKeyField,
                              String shapeTable,
                              String targetGeometryFieldName,
                              SpatialReferenceSqlServer targetSpatialReference,
                              Consumer<Integer> progressListener);

        /**
         * Read in execute before the shape table is created; it also decides which existing points
         * can be matched when normalizing.
         */
        SpatialReference getTargetSpatialReference();

        /**
         * Source fields the locator reads; execute asks the dataset for the entity type that owns
         * them.
         */
        List<SqlServerField> getLocationFields(SqlServerDataset dataset);

        /**
         * Returns no warnings unless an implementation overrides it; whatever it returns is
         * attached to the result dataset.
         */
        default List<Warning> getWarnings() {
            return Collections.emptyList();
        }

        /**
         * Returns the ON condition for the bridge join, written against the alias s for the source
         * query and t for the shape table.
         */
        String getJoinLocationFieldsSql(List<SqlServerField> locationFields);
    }
}
