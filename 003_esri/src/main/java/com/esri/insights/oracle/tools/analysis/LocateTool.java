/*
 * Turns a dataset's location fields into point geometries in Oracle and returns a new dataset that
 * joins those points back to the source rows. execute imports the input when needed and asks the
 * subclass for the location fields and target spatial reference. The subclass then fills a shape
 * table keyed by a new OID field, whose keys may optionally be remapped to existing point ids. A
 * bridge table then links source keys to shape keys, both tables are indexed, and everything is
 * wrapped in a LEFT JOIN query. createResultDataset decides whether the geometry joins the source
 * entity, a one-to-one entity or a separate one-to-many entity.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.Empty;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.Reference;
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
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.oracle.SpatialFunctions;
import com.esri.insights.oracle.SpatialFunctionsSDO;
import com.esri.insights.oracle.SpatialFunctionsSTE;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.services.OracleCardinalityService;
import com.esri.insights.oracle.services.OracleExtentService;
import com.esri.insights.oracle.services.OracleIndexService;
import com.esri.insights.oracle.services.OracleSpatialReferenceService;
import com.esri.insights.oracle.utils.OracleUtils;
import com.esri.insights.sde.ExtentSde;
import com.esri.insights.sde.SpatialReferenceSde;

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

import static com.esri.insights.api.utils.ListUtils.merge;
import static com.esri.insights.api.utils.StreamUtils.toLinkedMap;
import static com.esri.insights.oracle.utils.OracleUtils.getValidFieldName;
import static com.esri.insights.oracle.utils.OracleUtils.quoted;

/**
 * Abstract superclass and base implementation for locator tools.
 */
public abstract class LocateTool<P extends LocateParameters.Params> implements Tool {
    /**
     * Shared with subclasses; runs the table DDL, the key update and the MAX queries.
     */
    protected final OracleRunner sqlRunner;
    protected final P parameters;
    /**
     * May live outside the target database; execute imports it first, so every later query runs
     * against the returned OracleDataset.
     */
    private final Dataset<? extends Field> inDataset;
    private final OracleExtentService extentService;
    private final OracleIndexService indexService;
    /**
     * Maps a prefix to a table name; it is called once for the shape table and once for the bridge
     * table, and each result is registered with the receiver as a reference.
     */
    private final Function<String, String> tableNameGenerator;
    /**
     * Serves as both the display name and the internal column name of the output geometry.
     */
    private final String targetGeometryFieldName;
    /**
     * Chooses whether shape keys are remapped to existing ids and whether the result is
     * normalized.
     */
    private final boolean isNormalize;
    /**
     * Preferred spatial type, resolved against the dataset by OracleUtils.getTargetSpatialType in
     * execute.
     */
    private final SpatialType targetSpatialType;
    private final DatasetImporterOracle datasetImporter;

    /**
     * The out field name and normalize flag are read from the parameters once here, not at
     * execution time.
     */
    protected LocateTool(Dataset<? extends Field> dataset,
                         P parameters,
                         OracleExtentService extentService,
                         OracleIndexService indexService,
                         OracleRunner sqlRunner,
                         Function<String, String> tableNameGenerator,
                         SpatialType targetSpatialType,
                         DatasetImporterOracle datasetImporter) {
        this.inDataset = dataset;
        this.parameters = parameters;
        this.extentService = extentService;
        this.sqlRunner = sqlRunner;
        this.tableNameGenerator = tableNameGenerator;
        this.targetGeometryFieldName = parameters.getOutField();
        this.isNormalize = parameters.isNormalize();
        this.indexService = indexService;
        this.targetSpatialType = targetSpatialType;
        this.datasetImporter = datasetImporter;
    }

    /**
     * Keeps only point fields whose extent spatial reference equals the target one; the cast
     * requires each point field's extent to be an ExtentSde.
     */
    private static List<OracleField> getPointFieldsWithSameSref(SpatialReference targetSpatialReference, EntityType<OracleField> entityType) {
        return entityType.getFields().stream()
                .filter(f -> f.getGeometryType() == GeometryType.POINT)
                .filter(f -> ((ExtentSde) f.getExtent()).getSpatialReference().isEqualTo(targetSpatialReference))
                .collect(Collectors.toList());
    }

    /**
     * Returns null unless the entity has exactly one key field and that field is an integer type,
     * so composite or text keys make the caller skip the entity.
     */
    private static OracleField getSingleIntegerKeyField(OracleDataset dataset, EntityType<OracleField> entityType) {
        if (entityType.getKeyFieldNames().size() != 1) {
            return null;
        }
        OracleField keyField = dataset.getField(entityType.getKeyFieldNames().get(0));
        if (!keyField.getType().isInteger()) {
            return null;
        }
        return keyField;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices) {
        // After this call the rest of the method works only on the imported dataset.
        OracleDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider());
        List<OracleField> locationFields = getLocationFields(dataset);
        EntityType<OracleField> sourceEntityType = dataset.getEntityTypeForFields(locationFields);
        // The returned SDE reference is used for building the shape table, matching existing
        // points and computing the output extent.
        SpatialReferenceSde targetSpatialReference = new OracleSpatialReferenceService(sqlRunner).ensureSpatialReference(getTargetSpatialReference(), false);
        SpatialType spatialType = OracleUtils.getTargetSpatialType(dataset, targetSpatialType);
        // SDO_GEOMETRY selects the SDO function set; any other resolved type selects the ST
        // function set.
        SpatialFunctions ogcFunctions = spatialType == SpatialType.SDO_GEOMETRY ? SpatialFunctionsSDO.INSTANCE : SpatialFunctionsSTE.INSTANCE;
        String targetGeometryFieldInternalName = targetGeometryFieldName;
        QuerySpecification locationSourceQuery = dataset.getQuerySpec(sourceEntityType, locationFields);
        // The key is named after the out field plus "_id" and made unique among the dataset's
        // field names, e.g. out field "Location" gives "Location_id" unless that name is taken.
        OracleField newKeyField = new OracleField.Builder(getValidFieldName(targetGeometryFieldName + "_id", dataset.getFields().stream().map(Field::getName).collect(Collectors.toSet())), FieldType.OID).build();
        String shapeTable = tableNameGenerator.apply("T$IN_LOCATE_");
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, shapeTable));
        // Progress values from the subclass are forwarded as Empty updates tagged with the
        // dataset's connector id.
        createShapeTable(dataset, locationSourceQuery, newKeyField, shapeTable, targetGeometryFieldInternalName,
                targetSpatialReference, ogcFunctions, progress -> resultReceiver.update(new Empty(progress, dataset.getConnectorId())));

        // Runs before the bridge table is built, so the bridge and the result join see the
        // remapped keys.
        if (isNormalize) {
            updateKeyFieldInShapeTableToMatchExistingPoints(dataset, targetSpatialReference, targetGeometryFieldInternalName, newKeyField, ogcFunctions, shapeTable);
        }
        String bridgeTable = tableNameGenerator.apply("T$IN_LOCATE_BRIDGE_");
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, bridgeTable));
        List<OracleField> sourceKeyFields = sourceEntityType.getKeyFields(dataset.getFields());
        // The bridge table holds one row per matching source/shape pair, made of the source keys
        // and the new key. Each location column matches when equal or when both sides are NULL;
        // for example S.city NULL and T.city NULL join, which a plain equality would reject.
        String sql = StringTemplate.format("" +
                "CREATE TABLE ${bridgeTable} AS " +
                "SELECT * FROM ( " +
                "SELECT ${sourceKeyFieldSql},${newKeyField} FROM (${sourceQuery}) S " +
                "JOIN ${shapeTable} T ON ${joinLocationFieldsSql}" +
                ") BT")
                .put("sourceQuery", locationSourceQuery.getTableSource())
                .put("shapeTable", quoted(shapeTable))
                .put("bridgeTable", quoted(bridgeTable))
                .put("sourceKeyFieldSql", sourceKeyFields.stream().map(f -> quoted("S", f.getInternalName())).collect(Collectors.joining(",")))
                .put("newKeyField", quoted(newKeyField.getInternalName()))
                .put("joinLocationFieldsSql", locationFields.stream().map(f -> String.format("(S.%1$s=T.%1$s OR (S.%1$s IS NULL AND T.%1$s IS NULL))", quoted(f.getInternalName()))).collect(Collectors.joining(" AND ")))
                .build();
        sqlRunner.execute(QuerySpecification.newInstance(sql, dataset.getQuerySpec()));
        List<String> keyFields = sourceKeyFields.stream().map(OracleField::getInternalName).collect(Collectors.toList());
        // One composite index over the source key columns and one over the new key back the two
        // joins of the result query.
        indexService.newTableIndexMultiColumns(bridgeTable, keyFields, null);
        indexService.newTableIndex(bridgeTable, newKeyField.getInternalName(), null);

        // The extent is computed by scanning the shape table, so it must follow createShapeTable
        // and any key update.
        OracleField geometryField = new OracleField.Builder(targetGeometryFieldName, FieldType.GEOMETRY)
                .withInternalName(targetGeometryFieldInternalName)
                .withExtent(extentService.calculateExtent(spatialType, targetGeometryFieldName, QuerySpecification.newInstance("SELECT * FROM " + quoted(shapeTable)), targetSpatialReference))
                .withGeometryType(GeometryType.POINT)
                .withSpatialType(spatialType)
                .build();
        // The spatial index uses the WKID of the computed extent's spatial reference.
        SpatialReference spRef = SpatialReference.from(((ExtentSde) geometryField.getExtent()).getSpatialReference().getWkid().intValue());
        indexService.newSpatialIndex(geometryField, shapeTable, spRef);

        // LEFT JOINs keep every source row; rows with no bridge or shape match get NULL key and
        // geometry. The key column is read from the shape table, so it is NULL whenever no shape
        // row joins.
        QuerySpecification resultSql = QuerySpecification.newInstance(StringTemplate.format("SELECT s.*, ${newKeyField}, ${newShapeField}  FROM " +
                "(${baseQuery}) s " +
                "LEFT JOIN ${bridgeTable} ON ${sourceKeyFieldSql} " +
                "LEFT JOIN ${shapeTable} ON ${shapeTableJoin}")
                .put("baseQuery", dataset.getQuerySpec().getTableSource())
                .put("bridgeTable", quoted(bridgeTable))
                .put("sourceKeyFieldSql", sourceKeyFields.stream().map(f -> quoted(f.getInternalName()))
                        .map(f -> "s." + f + " = " + quoted(bridgeTable) + "." + f).collect(Collectors.joining(" AND ")))
                .put("shapeTable", quoted(shapeTable))
                .put("newKeyField", quoted(shapeTable, newKeyField.getInternalName()))
                .put("shapeTableJoin", quoted(bridgeTable, newKeyField.getInternalName()) + " = " + quoted(shapeTable, newKeyField.getInternalName()))
                .put("newShapeField", quoted(targetGeometryFieldInternalName)).build(), dataset.getQuerySpec());

        OracleDataset result = createResultDataset(dataset, sourceEntityType, locationFields, newKeyField, sourceKeyFields, resultSql, geometryField);

        resultReceiver.update(result);
    }

    /**
     * Common builder for all result variants; it always attaches getWarnings(), and callers finish
     * with build().
     */
    private OracleDataset.Builder buildDataset(QuerySpecification query,
                                               List<Relationship<EntityType<OracleField>>> relationships,
                                               List<EntityType<OracleField>> entityTypes,
                                               String name,
                                               String connectorId,
                                               State state) {

        return new OracleDataset.Builder()
                .withQuerySpec(query)
                .withName(name)
                .withConnectorId(connectorId)
                .withEntityTypes(entityTypes)
                .withState(state)
                .withRelationships(relationships)
                .withWarnings(getWarnings());
    }

    /**
     * Without normalization the geometry always goes to the denormalized layout. With it, the
     * fields sharing the location fields' cardinality are computed. If they include every source
     * key, the source falls to the denormalized layout. Otherwise they form a new entity keyed by
     * the new key.
     */
    private OracleDataset createResultDataset(OracleDataset sourceDataset,
                                              EntityType<OracleField> sourceEntityType,
                                              List<OracleField> sourceLocationFields,
                                              OracleField newKeyField,
                                              List<OracleField> sourceKeyFields,
                                              QuerySpecification resultSql,
                                              OracleField geometryField) {
        if (isNormalize) {
            Collection<OracleField> fieldsThatHaveSameCardinalityAsLocationFields = OracleCardinalityService.getFieldsThatHaveSameCardinality(sourceDataset, sourceLocationFields, sqlRunner);
            if (fieldsThatHaveSameCardinalityAsLocationFields.containsAll(sourceKeyFields)) {
                return createDenormalizedDataset(sourceDataset, sourceEntityType, sourceKeyFields, resultSql, geometryField);
            }
            // Distinct key fields of all entity types; they are dropped from the moved fields so
            // no entity loses its key.
            List<OracleField> allKeyFields = sourceDataset.getEntityTypes().stream().map(e -> e.getKeyFields(sourceDataset.getFields()))
                    .flatMap(Collection::stream).distinct().collect(Collectors.toList());
            return createNormalizedDataset(sourceDataset, sourceEntityType, newKeyField, resultSql, geometryField,
                    fieldsThatHaveSameCardinalityAsLocationFields.stream().filter(f -> !allKeyFields.contains(f)).collect(Collectors.toList()));
        } else {
            return createDenormalizedDataset(sourceDataset, sourceEntityType, sourceKeyFields, resultSql, geometryField);
        }
    }

    /**
     * Every branch mixes the source state with STATIC and keeps the source name and connector id.
     */
    private OracleDataset createDenormalizedDataset(OracleDataset sourceDataset,
                                                    EntityType<OracleField> sourceEntityType,
                                                    List<OracleField> sourceKeyFields,
                                                    QuerySpecification resultSql,
                                                    OracleField geometryField) {
        // When the source entity already has a geometry field, the new point goes into a separate
        // entity rather than being appended to the source entity.
        if (sourceEntityType.getFields().stream().anyMatch(f -> f.getType() == FieldType.GEOMETRY)) {
            // Each source key gets a copy whose name and internal name are made unique against the
            // dataset's field names; the linked map keeps the key order.
            Map<OracleField, OracleField> newKeyFields = sourceKeyFields.stream().collect(toLinkedMap(f -> f, f -> {
                String newKeyFieldName = OracleUtils.getValidFieldName(f.getName(),
                        sourceDataset.getFields().stream().map(Field::getName).collect(Collectors.toSet()));
                return new OracleField.Builder(f).withName(newKeyFieldName).withInternalName(newKeyFieldName).build();
            }));
            // Wraps the result query to alias each source key column to its copy's name, so the
            // new entity has its own key columns in the rows.
            resultSql = QuerySpecification.newInstance(String.format("SELECT s.*,%s FROM (%s) s",
                    newKeyFields.entrySet().stream().map(e -> quoted(e.getKey().getInternalName()) + " AS " + quoted(e.getValue().getInternalName())).collect(Collectors.joining(",")),
                    resultSql.getTableSource()), resultSql);
                    // The new entity is keyed by the copies and holds the copies plus the
                    // geometry, whose display field comes from the source entity's fields.
                    EntityType<OracleField> entityType = new EntityType<>(newKeyFields.values().stream().map(AbstractField::getName).collect(Collectors.toList()), merge(newKeyFields.values(),
                            Stream.of(new OracleField.Builder(geometryField)
                                    .withDisplayField(FieldUtils.getDisplayField(sourceEntityType.getFields())).build())));
            // One-to-one, since each copy carries the same row's key value as the source entity.
            Relationship<EntityType<OracleField>> relationship = new Relationship<>(entityType, sourceEntityType, Relationship.Cardinality.ONE_TO_ONE);
            List<EntityType<OracleField>> finalEntityTypes = merge(sourceDataset.getEntityTypes(), Stream.of(entityType));
            List<Relationship<EntityType<OracleField>>> finalRelationships = merge(sourceDataset.getRelationships(), Stream.of(relationship));
            return buildDataset(resultSql, finalRelationships, finalEntityTypes,
                    sourceDataset.getName(), sourceDataset.getConnectorId(), State.mix(sourceDataset.getState(), State.STATIC)).build();
        } else {
            // Replaces the source entity, matched by identity, with one that adds the geometry
            // field; other entities pass through and relationships are recomputed for the new
            // list.
            List<EntityType<OracleField>> entityTypes = sourceDataset.getEntityTypes().stream().map(e -> e == sourceEntityType ? new EntityType<OracleField>(sourceEntityType.getKeyFieldNames(),
                    merge(sourceEntityType.getFields(), Stream.of(new OracleField.Builder(geometryField).withDisplayField(FieldUtils.getDisplayField(sourceEntityType.getFields())).build())))
                    : e).collect(Collectors.toList());
            return buildDataset(resultSql, OracleCardinalityService.getUpdatedRelationships(sourceDataset.getRelationships(), entityTypes, null), entityTypes,
                    sourceDataset.getName(), sourceDataset.getConnectorId(), State.mix(sourceDataset.getState(), State.STATIC)).build();
        }
    }

    /**
     * Builds an entity keyed by the new key that holds the same-cardinality fields, the key and
     * the geometry. It removes those fields from every existing entity and links the new entity to
     * the source entity as one-to-many.
     */
    private OracleDataset createNormalizedDataset(OracleDataset sourceDataset,
                                                  EntityType<OracleField> sourceEntityType,
                                                  OracleField newKeyField,
                                                  QuerySpecification resultSql,
                                                  OracleField geometryField,
                                                  Collection<OracleField> fieldsThatHaveSameCardinalityAsLocationFields) {
        List<OracleField> entityFields = new ArrayList<>(fieldsThatHaveSameCardinalityAsLocationFields);
        entityFields.add(newKeyField);
        // The display field is picked from the moved fields and the new key, before the geometry
        // is added.
        entityFields.add(new OracleField.Builder(geometryField).withDisplayField(FieldUtils.getDisplayField(entityFields)).build());
        EntityType<OracleField> entityType = new EntityType<>(Collections.singletonList(newKeyField.getName()), entityFields);
        List<EntityType<OracleField>> finalEntityTypes = merge(sourceDataset.getEntityTypes().stream().map(e -> {
            List<OracleField> fields = e.getFields().stream().filter(o -> !fieldsThatHaveSameCardinalityAsLocationFields.contains(o)).collect(Collectors.toList());
            return new EntityType<>(e.getKeyFieldNames(), fields);
        }), Stream.of(entityType));
        Relationship<EntityType<OracleField>> relationship = new Relationship<>(entityType, sourceEntityType, Relationship.Cardinality.ONE_TO_MANY);
        List<Relationship<EntityType<OracleField>>> finalRelationships = OracleCardinalityService.getUpdatedRelationships(merge(sourceDataset.getRelationships(), Stream.of(relationship)), finalEntityTypes, null);
        return buildDataset(resultSql, finalRelationships, finalEntityTypes, sourceDataset.getName(), sourceDataset.getConnectorId(), State.mix(sourceDataset.getState(), State.STATIC)).build();
    }

    /**
     * Remaps shape-table keys to ids of existing points. Entities qualify when they have a single
     * integer key and point fields in the target reference. For each such field a scalar subquery
     * returns one key (ROWNUM = 1) of a row whose point has exactly the new point's X and Y.
     * COALESCE takes the first non-null match in entity and field order.
     */
    private void updateKeyFieldInShapeTableToMatchExistingPoints(OracleDataset dataset,
                                                                 SpatialReference targetSpatialReference,
                                                                 String targetGeometryFieldInternalName,
                                                                 OracleField newKeyField,
                                                                 SpatialFunctions ogcFunctions,
                                                                 String shapeTable) {
        // Stays false when no entity qualifies; then no UPDATE runs and shape keys keep their
        // values.
        boolean update = false;
        StringJoiner selectExistingOidSql = new StringJoiner(",");
        // Offset for unmatched rows: the sum of the qualifying entities' maximum keys, e.g. maxima
        // 100 and 50 give 150, so an unmatched shape key 3 becomes 153 while a matched row takes
        // an existing key such as 42.
        int maxId = 0;
        for (EntityType<OracleField> entityType : dataset.getEntityTypes()) {
            OracleField keyField = getSingleIntegerKeyField(dataset, entityType);
            if (keyField == null) {
                continue;
            }
            List<OracleField> pointFieldsWithSameSref = getPointFieldsWithSameSref(targetSpatialReference, entityType);
            if (!pointFieldsWithSameSref.isEmpty()) {
                QuerySpecification query = dataset.getQuerySpec(entityType, pointFieldsWithSameSref);
                for (OracleField field : pointFieldsWithSameSref) {
                    selectExistingOidSql.add(StringTemplate.format("(SELECT ${sourceKeyField} FROM "
                            + "(${sourceQuery}) sx WHERE "
                            + "${shape} IS NOT NULL AND ${shapeX}=${newShapeX} AND ${shapeY}=${newShapeY} AND ROWNUM = 1)")
                            .put("sourceQuery", query.getTableSource())
                            .put("shape", OracleUtils.escapeIdentifier(field.getInternalName()))
                            .put("shapeX", ogcFunctions.ST_X(OracleUtils.escapeIdentifier(field.getInternalName())))
                            .put("shapeY", ogcFunctions.ST_Y(OracleUtils.escapeIdentifier(field.getInternalName())))
                            .put("newShapeX", ogcFunctions.ST_X(OracleUtils.escapeIdentifier(targetGeometryFieldInternalName)))
                            .put("newShapeY", ogcFunctions.ST_Y(OracleUtils.escapeIdentifier(targetGeometryFieldInternalName)))
                            .put("sourceKeyField", quoted(keyField.getInternalName())).build());
                }
                // Added once per qualifying entity, not once per point field.
                maxId += getMaxId(keyField, query);
                update = true;
            }
        }
        if (update) {
            QuerySpecification sql = QuerySpecification.newInstance(StringTemplate.format("UPDATE ${shapeTable} SET ${newKeyField}=" +
                    "COALESCE(${selectExistingOidSql}, ${maxId}+${newKeyField})")
                    .put("shapeTable", quoted(shapeTable))
                    .put("newKeyField", quoted(newKeyField.getInternalName()))
                    .put("maxId", maxId)
                    .put("selectExistingOidSql", selectExistingOidSql).build(), dataset.getQuerySpec());
            sqlRunner.execute(sql);
        }
    }

    /**
     * Reads the single result row; on an empty source MAX yields SQL NULL, which JDBC getInt
     * returns as 0.
     */
    private int getMaxId(OracleField keyField, QuerySpecification query) {
        return sqlRunner.query(StringTemplate.format("SELECT MAX(${keyField}) FROM (${sourceQuery}) s")
                .put("keyField", quoted(keyField.getInternalName()))
                .put("sourceQuery", query.getTableSource()).build(), rs -> {
            rs.next();
            return rs.getInt(1);
        });
    }

    /**
     * Default adds no warnings; subclasses may override to attach some to the result dataset.
     */
    protected List<Warning> getWarnings() {
        return Collections.emptyList();
    }

    /**
     * Resolved through OracleSpatialReferenceService before use, so a plain reference is enough
     * here.
     */
    protected abstract SpatialReference getTargetSpatialReference();

    /**
     * These fields define the source entity type, the subquery passed to createShapeTable and the
     * NULL-aware join into the bridge table.
     */
    protected abstract List<OracleField> getLocationFields(OracleDataset dataset);

    /**
     * Must create the table named shapeTable with the location columns under their internal names,
     * a column for the new key and a geometry column named targetGeometryFieldInternalName, since
     * the bridge join, key update, extent and index all read those columns.
     */
    protected abstract void createShapeTable(OracleDataset dataset,
                                             QuerySpecification locationSourceQuery,
                                             OracleField newKeyField,
                                             String shapeTable,
                                             String targetGeometryFieldInternalName,
                                             com.esri.insights.api.featurelayer.SpatialReference targetSpatialReference,
                                             SpatialFunctions ogcFunctions,
                                             Consumer<Integer> progressListener);
}
