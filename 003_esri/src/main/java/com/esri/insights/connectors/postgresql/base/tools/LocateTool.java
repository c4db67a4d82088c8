/*
 * Adds a point geometry to a Postgres-backed dataset by building it from location fields that a
 * subclass picks and turning it into SQL. execute imports the dataset if needed, has the subclass
 * fill a new shape table keyed by a fresh OID field, and can reuse ids of matching existing
 * points. It then indexes the shape table and builds a bridge table that maps each source key to a
 * shape key. The result query left-joins the original rows through the bridge to the shapes.
 * createResultDataset then shapes the entity model as a denormalized extra geometry or as a
 * normalized location entity.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Empty;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.LocateParameters;
import com.esri.insights.api.analysis.Relationship;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.InternalFieldNameService;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.CardinalityServicePostgres;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.SpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.jdbc.CardinalityService;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class LocateTool<P extends LocateParameters.Params> extends SpatialTool {
    /**
     * Protected so subclasses can run their own SQL in createShapeTable.
     */
    protected final SQLRunner sqlRunner;
    protected final P parameters;
    private final Dataset<?extends Field> inDataset;
    private final ExtentService extentService;
    /**
     * Called with a prefix ("locate_" or "locate_bridge_") and returns the name of the table to
     * create.
     */
    private final Function<String,String> tableNameGenerator;
    private final DatasetImporterPostgres datasetImporter;
    private final SpatialReferenceService spatialReferenceService;
    /**
     * The user-facing output field name; its internal name and the "<name>_id" key name are both
     * derived from it in execute.
     */
    private final String targetGeometryFieldName;
    /**
     * Chooses whether execute remaps shape keys to existing point ids and whether
     * createResultDataset may build a separate location entity.
     */
    private final boolean isNormalize;


    /**
     * Only stores collaborators; the output field name and the normalize flag are read from the
     * parameters once, here, so later changes to the parameters object are not seen.
     */
    protected LocateTool(Dataset<? extends Field> dataset, P parameters,
                         ExtentService extentService, SQLRunner sqlRunner,
                         Function<String,String> tableNameGenerator, DatasetImporterPostgres datasetImporter,
                         SpatialReferenceService spatialReferenceService, SpatialType spatialType) {
        super(spatialType);
        this.inDataset = dataset;
        this.extentService = extentService;
        this.sqlRunner = sqlRunner;
        this.datasetImporter = datasetImporter;
        this.tableNameGenerator = tableNameGenerator;
        this.spatialReferenceService = spatialReferenceService;
        this.parameters = parameters;

        this.targetGeometryFieldName = parameters.getOutField();
        this.isNormalize = parameters.isNormalize();
    }

    /**
     * Keeps only point fields whose extent uses the target spatial reference, so their X/Y values
     * can be compared directly with the new geometry's X/Y.
     */
    private static List<PostgresField> getPointFieldsWithSameSref(SpatialReference targetSpatialReference, EntityType<PostgresField> entityType) {
        return entityType.getFields().stream().filter(f->f.getGeometryType() == GeometryType.POINT)
                .filter(f->f.getExtent().getSpatialReference().isEqualTo(targetSpatialReference))
                .collect(Collectors.toList());
    }

    /**
     * Returns null when the entity type has a composite key or a non-integer key, because only a
     * single integer id can be copied into the integer-valued shape key.
     */
    private static PostgresField getSingleIntegerKeyField(PostgresDataset dataset, EntityType<PostgresField> entityType) {
        if (entityType.getKeyFieldNames().size()!=1) return null;
        PostgresField keyField = dataset.getField(entityType.getKeyFieldNames().get(0));
        if (!keyField.getType().isInteger()) return null;
        return keyField;
    }

    /**
     * The steps must run in this order: the shape table has to exist before ids are remapped and
     * indexes are built, and the bridge join needs the location-field index. The result SQL reads
     * both tables, and the extent is computed from the finished shape table.
     */
    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        // Datasets already in this connector's database are used as they are; others are first
        // imported so that all later SQL runs against Postgres.
        PostgresDataset dataset = datasetImporter.importIfNotOwned(inDataset,resultReceiver,toolServices.getQueryServiceProvider(),cancellationService);
        // Created from the dataset's existing fields so the internal names generated below for the
        // geometry and the key do not clash with existing columns.
        InternalFieldNameService internalFieldNameService = new InternalFieldNameService(dataset.getFields());

        List<PostgresField> locationFields = getLocationFields(dataset);
        EntityType<PostgresField> sourceEntityType =dataset.getEntityTypeForFields(locationFields);
        SpatialReferenceSde targetSpatialReference = spatialReferenceService.ensureSpatialReference(getTargetSpatialReference());
        String targetGeometryFieldInternalName = internalFieldNameService.generateInternalName(targetGeometryFieldName);

        String locationSourceQuery = dataset.getQuery(sourceEntityType,locationFields);
        // The key name starts as "<outField>_id" and is checked against every existing field name,
        // for example "location_id" for an output field called "location".
        String newKeyFieldName = PGUtils.getValidFieldName(targetGeometryFieldName+"_id",dataset.getFields().stream().map(Field::getName).collect(Collectors.toSet()));
        String shapeTable = tableNameGenerator.apply("locate_");
        // The table is registered with the receiver before it is created, so the receiver knows
        // about it even if a later step fails.
        resultReceiver.addReference(new Reference(Reference.Type.TABLE,shapeTable));
        PostgresField newKeyField = new PostgresField.Builder(newKeyFieldName, FieldType.OID)
                .withInternalName(internalFieldNameService.generateInternalName(newKeyFieldName))
                .withTable(shapeTable).build();

        // The subclass fills the shape table, and each progress value it reports is forwarded to
        // the receiver as an Empty update tagged with the connector id.
        createShapeTable(dataset, locationSourceQuery, newKeyField, shapeTable, targetGeometryFieldInternalName, targetSpatialReference,
                progress -> resultReceiver.update(new Empty(progress,dataset.getConnectorId())), cancellationService);

        // Runs before the indexes are added, so the key column they cover already holds its final
        // values.
        if (isNormalize) {
            updateKeyFieldInShapeTableToMatchExistingPoints(dataset, targetSpatialReference, targetGeometryFieldInternalName, newKeyField, shapeTable, cancellationService);
        }
        addIndexes(targetGeometryFieldInternalName, locationFields, newKeyField, shapeTable, cancellationService);

        String bridgeTable = tableNameGenerator.apply("locate_bridge_");
        resultReceiver.addReference(new Reference(Reference.Type.TABLE,bridgeTable));
        // The key fields of the entity that owns the location fields; the bridge and the result
        // query join on them.
        List<PostgresField> sourceKeyFields = sourceEntityType.getKeyFields(dataset.getFields());
        // The join compares location values null-safely: a source row whose location column is
        // NULL still matches the shape row with NULL there, where plain equality would drop it
        // from the bridge. Each source key pair is indexed with its new key so both later joins
        // can use an index.
        String sql = StringTemplate.format("CREATE TABLE ${bridgeTable} AS SELECT ${sourceKeyFieldSql},${newKeyField} FROM (${sourceQuery}) s JOIN ${shapeTable} t ON ${joinLocationFieldsSql};" +
                        "CREATE INDEX ON ${bridgeTable} (${sourceKeyFieldIndexSql});" +
                        "CREATE INDEX ON ${bridgeTable} (${newKeyField});")
                .put("sourceQuery",locationSourceQuery)
                .put("shapeTable",PGUtils.escapeIdentifier(shapeTable))
                .put("bridgeTable",PGUtils.escapeIdentifier(bridgeTable))
                .put("sourceKeyFieldSql", sourceKeyFields.stream().map(f->"s."+PGUtils.escapeIdentifier(f.getInternalName())).collect(Collectors.joining(",")))
                .put("newKeyField",PGUtils.escapeIdentifier(newKeyField.getInternalName()))
                .put("joinLocationFieldsSql", locationFields.stream().map(f->String.format("(s.%1$s=t.%1$s OR (s.%1$s IS NULL AND t.%1$s IS NULL))",PGUtils.escapeIdentifier(f.getInternalName()))).collect(Collectors.joining(" AND ")))
                .put("sourceKeyFieldIndexSql", sourceKeyFields.stream().map(f->PGUtils.escapeIdentifier(f.getInternalName())).collect(Collectors.joining(",")))
                .build();
        sqlRunner.execute(sql, cancellationService);
        // Fresh statistics on both new tables let the planner choose good plans for the result
        // query built below.
        PGUtils.analyzeTable(bridgeTable,sqlRunner,cancellationService);
        PGUtils.analyzeTable(shapeTable,sqlRunner,cancellationService);

        // Both joins are LEFT JOINs, so every row of the full dataset query is kept; rows with no
        // matching shape get NULL key and geometry.
        String resultSql = StringTemplate.format("SELECT s.*,${newKeyField},${newShapeField} FROM (${baseQuery}) s " +
                "LEFT JOIN ${bridgeTable} USING (${sourceKeyFieldSql}) LEFT JOIN ${shapeTable} USING (${newKeyField})")
                        .put("baseQuery",dataset.getQuery())
                        .put("bridgeTable",PGUtils.escapeIdentifier(bridgeTable))
                        .put("sourceKeyFieldSql",sourceKeyFields.stream().map(f-> PGUtils.escapeIdentifier(f.getInternalName())).collect(Collectors.joining(",")))
                        .put("shapeTable",PGUtils.escapeIdentifier(shapeTable))
                        .put("newKeyField",PGUtils.escapeIdentifier(newKeyField.getInternalName()))
                        .put("newShapeField",PGUtils.escapeIdentifier(targetGeometryFieldInternalName))
                .build();

        // The extent is computed over the whole shape table in the target spatial reference, and
        // the field points at the shape table that physically holds the column.
        PostgresField geometryField = new PostgresField.Builder(targetGeometryFieldName,FieldType.GEOMETRY)
                .withInternalName(targetGeometryFieldInternalName)
                .withExtent(extentService.calculateExtent("SELECT * FROM "+PGUtils.escapeIdentifier(shapeTable),targetGeometryFieldInternalName,targetSpatialReference, spatialType))
                .withGeometryType(GeometryType.POINT).withSpatialType(spatialType)
                .withTable(shapeTable)
                .build();

        // The result dataset is sent to the receiver as the final update, after the progress
        // updates from createShapeTable.
        PostgresDataset result = createResultDataset(dataset, sourceEntityType, locationFields, newKeyField, sourceKeyFields, resultSql, geometryField, cancellationService);
        resultReceiver.update(result);
    }

    /**
     * Adds three indexes: the key index serves the join from the bridge, the location-field index
     * serves the bridge build, and the GIST index serves spatial queries on the new points.
     */
    private void addIndexes(String targetGeometryFieldInternalName, List<PostgresField> locationFields, PostgresField newKeyField, String shapeTable, CancellationService cancellationService) {
        String addIndexesSql = StringTemplate.format("CREATE INDEX ON ${shapeTable} (${newKeyField});" +
                        "CREATE INDEX ON ${shapeTable} (${locationFields});" +
                        "CREATE INDEX ON ${shapeTable} USING GIST(${shapeField});")
                .put("shapeTable",PGUtils.escapeIdentifier(shapeTable))
                .put("newKeyField",PGUtils.escapeIdentifier(newKeyField.getInternalName()))
                .put("locationFields",locationFields.stream().map(f-> PGUtils.escapeIdentifier(f.getInternalName())).collect(Collectors.joining(",")))
                .put("shapeField",PGUtils.escapeIdentifier(targetGeometryFieldInternalName))
                .build();
        sqlRunner.execute(addIndexesSql, cancellationService);
    }

    /**
     * Without normalization the geometry is always attached denormalized. With it, the outcome
     * depends on whether the source key is functionally tied to the location fields.
     */
    private PostgresDataset createResultDataset(PostgresDataset sourceDataset, EntityType<PostgresField> sourceEntityType,
                                                List<PostgresField> sourceLocationFields, PostgresField newKeyField,
                                                List<PostgresField> sourceKeyFields, String resultSql,
                                                PostgresField geometryField, CancellationService cancellationService) {
        if (isNormalize) {
            // The fields whose distinct-value cardinality matches the location fields as a group;
            // the location fields themselves are among the inputs.
            Collection<PostgresField> fieldsThatHaveSameCardinalityAsLocationFields = new CardinalityServicePostgres(sqlRunner).getFieldsThatHaveSameCardinality(sourceDataset, sourceLocationFields, cancellationService);
            // If every source key field follows the location grouping, each location belongs to
            // one source entity, so a separate location entity would add nothing; an empty key
            // list also passes this check.
            boolean newDatasetHasOneToOneRelationshipToOriginal = fieldsThatHaveSameCardinalityAsLocationFields.containsAll(sourceKeyFields);
            if (newDatasetHasOneToOneRelationshipToOriginal) {
                return createDenormalizedDataset(sourceDataset, sourceEntityType, sourceKeyFields, resultSql, geometryField);
            } else {
                // Key fields of every entity type are collected and removed from the fields moved
                // into the new location entity, so no existing entity loses its key.
                List<PostgresField> allKeyFields = sourceDataset.getEntityTypes().stream().map(e->e.getKeyFields(sourceDataset.getFields()))
                        .flatMap(Collection::stream)
                        .distinct()
                        .collect(Collectors.toList());
                return createNormalizedDataset(sourceDataset, sourceEntityType, newKeyField, resultSql, geometryField,
                        fieldsThatHaveSameCardinalityAsLocationFields.stream().filter(f -> !allKeyFields.contains(f)).collect(Collectors.toList()));
            }
        }
        return createDenormalizedDataset(sourceDataset, sourceEntityType, sourceKeyFields, resultSql, geometryField);
    }

    /**
     * Attaches the geometry to the source entity when that entity has no geometry yet. Otherwise
     * it adds a one-to-one sibling entity keyed by renamed copies of the source keys.
     */
    private PostgresDataset createDenormalizedDataset(PostgresDataset sourceDataset, EntityType<PostgresField> sourceEntityType,
                                                      List<PostgresField> sourceKeyFields, String resultSql,
                                                      PostgresField geometryField) {
        boolean containsGeometryField = sourceEntityType.getFields().stream().anyMatch(f -> f.getType() == FieldType.GEOMETRY);
        if (!containsGeometryField) {
            // Only the source entity type is rebuilt, with the geometry added and a display field
            // chosen from its existing fields; all other entity types are passed through
            // unchanged.
            List<EntityType<PostgresField>> entityTypes = sourceDataset.getEntityTypes().stream().map(e -> {
                if (e == sourceEntityType) {
                    return new EntityType<>(sourceEntityType.getKeyFieldNames(), ListUtils.merge(sourceEntityType.getFields(),
                            Stream.of(new PostgresField.Builder(geometryField).withDisplayField(FieldUtils.getDisplayField(sourceEntityType.getFields())).build())));
                }
                return e;
            }).collect(Collectors.toList());
            return buildDataset(resultSql, CardinalityService.getUpdatedRelationships(sourceDataset.getRelationships(), entityTypes),
                    entityTypes, sourceDataset.getName(), sourceDataset.getConnectorId(), sourceDataset.getSourceItems(), State.mix(sourceDataset.getState(), State.STATIC)).build();
        }

        // Each source key field is copied under a name checked against the dataset's existing
        // names, with the internal name set to that same name, so the copy can be selected as its
        // own column. The map is linked to keep key order.
        Map<PostgresField,PostgresField> newKeyFields = sourceKeyFields.stream().collect(StreamUtils.toLinkedMap(f->f, field -> {
            String newKeyFieldName = PGUtils.getValidFieldName(field.getName(), sourceDataset.getFields().stream().map(Field::getName).collect(Collectors.toSet()));
            return new PostgresField.Builder(field).withName(newKeyFieldName).withInternalName(newKeyFieldName).build();
        }));
        // Wraps the result query and aliases each original key column to its copy's name, so the
        // new entity reads its key from those aliased columns.
        String sql2 = String.format("SELECT *,%s FROM (%s) s", newKeyFields.entrySet().stream()
                .map(e-> PGUtils.escapeIdentifier(e.getKey().getInternalName())+" AS "+PGUtils.escapeIdentifier(e.getValue().getInternalName()))
                .collect(Collectors.joining(",")),resultSql);
        EntityType<PostgresField> entityType = new EntityType<>(newKeyFields.values().stream().map(AbstractField::getName).collect(Collectors.toList()),
                ListUtils.merge(newKeyFields.values(), Stream.of(new PostgresField.Builder(geometryField).withDisplayField(FieldUtils.getDisplayField(sourceEntityType.getFields())).build())));
        // The sibling shares the source key values row for row, which is why the relationship is
        // declared one-to-one.
        Relationship<EntityType<PostgresField>> relationship = new Relationship<>(entityType, sourceEntityType, Relationship.Cardinality.ONE_TO_ONE);
        List<EntityType<PostgresField>> finalEntityTypes = ListUtils.merge(sourceDataset.getEntityTypes(), Stream.of(entityType));
        List<Relationship<EntityType<PostgresField>>> finalRelationships = ListUtils.merge(sourceDataset.getRelationships(), Stream.of(relationship));
        return buildDataset(sql2, finalRelationships, finalEntityTypes, sourceDataset.getName(), sourceDataset.getConnectorId(),
                sourceDataset.getSourceItems(), State.mix(sourceDataset.getState(), State.STATIC)).build();
    }

    /**
     * Moves the fields that follow the location grouping out of every existing entity into a new
     * location entity keyed by the new OID field, linked one-to-many to the source entity.
     */
    private PostgresDataset createNormalizedDataset(PostgresDataset sourceDataset, EntityType<PostgresField> sourceEntityType,
                                                    PostgresField newKeyField, String resultSql, PostgresField geometryField,
                                                    Collection<PostgresField> fieldsThatHaveSameCardinalityAsLocationFields) {
        List<PostgresField> entityFields = new ArrayList<>(fieldsThatHaveSameCardinalityAsLocationFields);
        entityFields.add(newKeyField);
        // The display field is chosen from the moved fields and the new key, before the geometry
        // itself is appended.
        entityFields.add(new PostgresField.Builder(geometryField).withDisplayField(FieldUtils.getDisplayField(entityFields)).build());
        EntityType<PostgresField> entityType = new EntityType<>(Collections.singletonList(newKeyField.getName()), entityFields);
        List<EntityType<PostgresField>> finalEntityTypes = ListUtils.merge(sourceDataset.getEntityTypes().stream().map(e -> {
            // Fields are removed by equality across every entity type, not only the source one, so
            // each moved field ends up in exactly one entity.
            List<PostgresField> fields = e.getFields().stream().filter(o -> !fieldsThatHaveSameCardinalityAsLocationFields.contains(o)).collect(Collectors.toList());
            return new EntityType<>(e.getKeyFieldNames(), fields);
        }), Stream.of(entityType));

        Relationship<EntityType<PostgresField>> relationship = new Relationship<>(entityType, sourceEntityType, Relationship.Cardinality.ONE_TO_MANY);
        // Relationships are recomputed against the changed entity types, because removing fields
        // can change how the existing entities relate.
        List<Relationship<EntityType<PostgresField>>> finalRelationships = CardinalityService.getUpdatedRelationships(ListUtils.merge(sourceDataset.getRelationships(), Stream.of(relationship)), finalEntityTypes);

        return buildDataset(resultSql, finalRelationships,
                finalEntityTypes, sourceDataset.getName(), sourceDataset.getConnectorId(), sourceDataset.getSourceItems(),
                State.mix(sourceDataset.getState(), State.STATIC)).build();
    }

    /**
     * Protected and returns the builder unbuilt, so subclasses can add settings before calling
     * build.
     */
    protected PostgresDataset.Builder buildDataset(String resultSql, List<Relationship<EntityType<PostgresField>>> relationships,
                                                   List<EntityType<PostgresField>> entityTypes, String name, String connectorId,
                                                   List<PostgresDataset.SourceFeatureLayerItem> sourceItems, State state) {
        return new PostgresDataset.Builder().withName(name)
                .withConnectorId(connectorId)
                .withEntityTypes(entityTypes)
                .withQuery(resultSql).withSourceItems(sourceItems).withState(state)
                .withRelationships(relationships);
    }

    //When existing data is used for this tool we should use existing IDs if the points match
    private void updateKeyFieldInShapeTableToMatchExistingPoints(PostgresDataset dataset, SpatialReference targetSpatialReference,
                                                                 String targetGeometryFieldInternalName, PostgresField newKeyField, String shapeTable,
                                                                 CancellationService cancellationService) {
        // Each point field is matched on exact X/Y equality with the new shapes, so only identical
        // coordinates reuse an id.
        boolean update = false;
        StringJoiner tempTables = new StringJoiner(";");
        StringJoiner selectExistingOidSql = new StringJoiner(",");
        // The maxima are joined with "+", so unmatched shape keys are shifted above the sum of all
        // existing maximum ids. For example, maxima 100 and 50 turn shape key 3 into 153, while a
        // matched shape simply takes the existing id.
        StringJoiner maxIdSql = new StringJoiner("+");
        int i = 0;
        // Entity types are skipped unless they have a single integer key and at least one point
        // field in the target spatial reference.
        for (EntityType<PostgresField> entityType : dataset.getEntityTypes()) {
            PostgresField keyField = getSingleIntegerKeyField(dataset,entityType);
            if (keyField == null) continue;
            List<PostgresField> pointFieldsWithSameSref = getPointFieldsWithSameSref(targetSpatialReference, entityType);
            if (pointFieldsWithSameSref.isEmpty()) continue;
            String query = dataset.getQuery(entityType,pointFieldsWithSameSref);

            for (PostgresField field : pointFieldsWithSameSref) {
                // The counter is shared across all entity types, so temp table names stay unique
                // (tmp0, tmp1, …) within the one SQL batch.
                String tempTable = "tmp"+i;
                i++;
                // The temporary table is dropped at commit. It holds one row per source key with
                // that field's X/Y, indexed on X/Y for the lookup below.
                String extractXYSql = StringTemplate.format("CREATE TEMPORARY TABLE ${tempTable} ON COMMIT DROP AS " +
                        "SELECT ${sourceKeyField} id,${shapeX} _sx,${shapeY} _sy FROM (${sourceQuery}) t;" +
                        "CREATE INDEX ON ${tempTable} (_sx,_sy);")
                        .put("tempTable", tempTable)
                        .put("sourceKeyField", PGUtils.escapeIdentifier(keyField.getInternalName()))
                        .put("sourceQuery", query)
                        .put("shapeX", ogcFunctions.ST_X(PGUtils.escapeIdentifier(field.getInternalName())))
                        .put("shapeY", ogcFunctions.ST_Y(PGUtils.escapeIdentifier(field.getInternalName())))
                        .build();
                tempTables.add(extractXYSql);
                // Each lookup takes the first id whose coordinates equal the shape row's, and
                // COALESCE tries the lookups in field order, so earlier entity types win ties.
                selectExistingOidSql.add(StringTemplate.format("(SELECT id FROM ${tempTable} WHERE _sx=c._sx AND _sy=c._sy LIMIT 1)")
                        .put("tempTable", tempTable)
                        .build());
            }
            maxIdSql.add(StringTemplate.format("(SELECT MAX(${keyField}) FROM (${sourceQuery}) s)")
                    .put("keyField", PGUtils.escapeIdentifier(keyField.getInternalName()))
                    .put("sourceQuery", query)
                    .build());
            // Only set once some entity type contributes both a lookup and a maximum, so the
            // update SQL never runs with empty COALESCE or sum lists.
            update = true;
        }

        if (update) {
            // The shape table briefly gets indexed X/Y columns so the lookup subqueries can
            // compare plain doubles. It then reassigns every key in one UPDATE and drops the
            // helper columns, leaving the table's schema as createShapeTable made it.
            String sql = StringTemplate.format(tempTables.toString() +
                    "ALTER TABLE ${shapeTable} ADD COLUMN _sx double precision, ADD COLUMN _sy double precision;" +
                    "UPDATE ${shapeTable} SET _sx=${shapeX},_sy=${shapeY};" +
                    "CREATE INDEX ON ${shapeTable} (_sx,_sy);" +
                    "UPDATE ${shapeTable} c SET ${newKeyField}=COALESCE(${selectExistingOidSql},(${maxIdSql})+${newKeyField});" +
                    "ALTER TABLE ${shapeTable} DROP COLUMN _sx, DROP COLUMN _sy;")
                    .put("shapeTable", PGUtils.escapeIdentifier(shapeTable))
                    .put("newKeyField", PGUtils.escapeIdentifier(newKeyField.getInternalName()))
                    .put("maxIdSql", maxIdSql)
                    .put("selectExistingOidSql", selectExistingOidSql)
                    .put("shapeX", ogcFunctions.ST_X(PGUtils.escapeIdentifier(targetGeometryFieldInternalName)))
                    .put("shapeY", ogcFunctions.ST_Y(PGUtils.escapeIdentifier(targetGeometryFieldInternalName)))
                    .build();
            sqlRunner.execute(sql, cancellationService);
        }
    }

    /**
     * Must create shapeTable with the new key column, the location fields' internal-name columns
     * (execute's joins and indexes read them) and the point geometry column in the target spatial
     * reference.
     */
    protected abstract void createShapeTable(PostgresDataset dataset, String locationSourceQuery, PostgresField newKeyField,
                                             String shapeTable, String targetGeometryFieldInternalName,
                                             SpatialReferenceSde targetSpatialReference, Consumer<Integer> progressConsumer,
                                             CancellationService cancellationService);

    /**
     * Passed through spatialReferenceService.ensureSpatialReference before use, and compared
     * against existing point fields when normalizing.
     */
    protected abstract SpatialReference getTargetSpatialReference();

    /**
     * These fields decide which rows share a point: the bridge join, the shape-table index and the
     * cardinality check all use exactly this list.
     */
    protected abstract List<PostgresField> getLocationFields(PostgresDataset dataset);
}
