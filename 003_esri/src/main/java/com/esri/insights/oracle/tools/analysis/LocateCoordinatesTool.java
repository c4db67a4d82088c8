/*
 * Adds a point geometry to a dataset, built from its X and Y coordinate fields, in an Oracle
 * database. execute creates a shape table with one row per distinct coordinate pair, then a bridge
 * table that links each source key to a shape key. It then left-joins both tables onto the source
 * query. When normalizing, shape keys are first rewritten to reuse the keys of matching existing
 * points. createResultDataset then adds the geometry either to an existing entity type or to a new
 * one, and links it by a one-to-one or one-to-many relationship.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.CancellationService;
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
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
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
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LocateCoordinatesTool implements Tool {
    protected final OracleRunner sqlRunner;
    protected final LocateParameters.LocateCoordinateParameters parameters;
    private final Dataset<? extends Field> inDataset;
    private final OracleExtentService extentService;
    protected final OracleIndexService indexService;
    /**
     * Applied to a prefix to produce the name of each working table that execute creates.
     */
    private final Function<String, String> tableNameGenerator;
    /**
     * Taken from the out-field parameter and used as both the display name and the internal column
     * name of the new geometry.
     */
    private final String targetGeometryFieldName;
    /**
     * When set, shape keys are matched against existing points, and createResultDataset may split
     * the location into its own entity type.
     */
    private final boolean isNormalize;
    /**
     * Preference handed to OracleUtils.getTargetSpatialType together with the dataset; the result
     * decides between SDO and ST function sets.
     */
    private final SpatialType targetSpatialType;
    private final DatasetImporterOracle datasetImporter;

    /**
     * Only stores its arguments; the out-field name and the normalize flag are read from the
     * parameters once, here.
     */
    public LocateCoordinatesTool(Dataset<? extends Field> dataset,
                                 LocateParameters.LocateCoordinateParameters parameters,
                                 OracleExtentService extentService,
                                 OracleIndexService indexService,
                                 OracleRunner sqlRunner,
                                 UnaryOperator<String> tableNameGenerator,
                                 SpatialType targetSpatialType,
                                 DatasetImporterOracle datasetImporter) {
        this.inDataset    = dataset;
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
     * Keeps the point fields of the entity type whose extent has a spatial reference equal to the
     * target's. Only these can be compared to new points by raw X and Y values. Each field's
     * extent is cast to ExtentSde.
     */
    private static List<OracleField> getPointFieldsWithSameSref(SpatialReference targetSpatialReference, EntityType<OracleField> entityType) {
        return entityType.getFields().stream()
                .filter(f -> f.getGeometryType() == GeometryType.POINT)
                .filter(f -> ((ExtentSde) f.getExtent()).getSpatialReference().isEqualTo(targetSpatialReference))
                .collect(Collectors.toList());
    }

    /**
     * Returns null unless the entity type has exactly one key field and its type is an integer.
     * The normalize step needs a single numeric key so it can copy it and add an offset to it.
     */
    private static OracleField getSingleIntegerKeyField(OracleDataset dataset, EntityType<OracleField> entityType) {
        if (entityType.getKeyFieldNames().size() != 1)
            return null;
        OracleField keyField = dataset.getField(entityType.getKeyFieldNames().get(0));
        if (!keyField.getType().isInteger())
            return null;
        return keyField;
    }

    @Override
    @SuppressWarnings("PMD.NPathComplexity")
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        // The dataset is first brought into Oracle if it is not already owned here, so every later
        // SQL statement runs against Oracle tables.
        OracleDataset dataset = (OracleDataset) datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
        List<OracleField> locationFields = getLocationFields(dataset);
        // The entity type that owns the X and Y fields; its key fields identify the source rows in
        // the bridge table.
        EntityType<OracleField> sourceEntityType = dataset.getEntityTypeForFields(locationFields);
        // Makes sure the target spatial reference exists in the database before any geometry is
        // built with its WKID.
        SpatialReferenceSde targetSpatialReference = new OracleSpatialReferenceService(sqlRunner).ensureSpatialReference(getTargetSpatialReference(), false);
        SpatialType spatialType = OracleUtils.getTargetSpatialType(dataset, targetSpatialType);
        // SDO_GEOMETRY selects the SDO functions; any other spatial type uses the ST functions for
        // point construction and X/Y extraction.
        SpatialFunctions ogcFunctions = spatialType == SpatialType.SDO_GEOMETRY ? SpatialFunctionsSDO.INSTANCE : SpatialFunctionsSTE.INSTANCE;
        String targetGeometryFieldInternalName = targetGeometryFieldName;
        QuerySpecification locationSourceQuery = dataset.getQuerySpec(sourceEntityType, locationFields);
        // The new OID column is named after the out field plus "_id", adjusted by
        // getValidFieldName against the dataset's existing field names. For example, an out field
        // "loc" gives "loc_id" if that name is free.
        var newKeyField = new OracleField.Builder(OracleUtils.getValidFieldName(targetGeometryFieldName + "_id", dataset.getFields().stream().map(Field::getName).collect(Collectors.toSet())), FieldType.OID).build();

        // Create shape table

        String shapeTable = tableNameGenerator.apply("T$IN_LOCATE_");
        // Each working table is registered with the receiver as a reference as soon as it is
        // named, before it is created.
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, shapeTable));

        createShapeTable(dataset, locationSourceQuery, newKeyField, shapeTable, targetGeometryFieldInternalName, targetSpatialReference, ogcFunctions);


        // The rewrite must run after the shape table exists and before the bridge table copies its
        // keys, or the bridge would hold the unadjusted row numbers.
        if (isNormalize) {
            updateKeyFieldInShapeTableToMatchExistingPoints(dataset, targetSpatialReference, targetGeometryFieldInternalName, newKeyField, ogcFunctions, shapeTable, sqlRunner);
        }
        // Create temp row id bridge table

        String bridgeTable = tableNameGenerator.apply("T$IN_LOCATE_BRIDGE_");
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, bridgeTable));

        // Source key fields, which are later used both to fill and to join the bridge table.
        List<OracleField> sourceKeyFields = sourceEntityType.getKeyFields(dataset.getFields());

        // Each source row is matched to its shape row by comparing every location field. A pair of
        // nulls counts as equal, because a plain "=" is never true for NULL. Source rows whose
        // coordinates were filtered out of the shape table find no match and get no bridge row.
        String sql = StringTemplate.format("CREATE TABLE ${bridgeTable} AS SELECT * FROM ( SELECT ${sourceKeyFieldSql},${newKeyField} FROM (${sourceQuery}) S JOIN ${shapeTable} T ON ${joinLocationFieldsSql}) BT")
                .put("sourceQuery", locationSourceQuery.getTableSource())
                .put("shapeTable", OracleUtils.quoted(shapeTable))
                .put("bridgeTable", OracleUtils.quoted(bridgeTable))
                .put("sourceKeyFieldSql", sourceKeyFields.stream().map(f -> OracleUtils.quoted("S", f.getInternalName())).collect(Collectors.joining(",")))
                .put("newKeyField", OracleUtils.quoted(newKeyField.getInternalName()))
                .put("joinLocationFieldsSql", locationFields.stream().map(f -> String.format("(S.%1$s=T.%1$s OR (S.%1$s IS NULL AND T.%1$s IS NULL))", OracleUtils.quoted(f.getInternalName()))).collect(Collectors.joining(" AND ")))
                .build();

        sqlRunner.execute(QuerySpecification.newInstance(sql, dataset.getQuerySpec()));

        List<String> keyFields = sourceKeyFields.stream().map(OracleField::getInternalName).collect(Collectors.toList());
        // One composite index on the source keys serves the first join of the result query. A
        // separate index on the new key serves the join from the bridge table to the shape table.
        indexService.newTableIndexMultiColumns(bridgeTable, keyFields, null);
        indexService.newTableIndex(bridgeTable, newKeyField.getInternalName(), null);
        // The geometry field's extent is computed over the whole shape table, so it covers every
        // distinct point.
        OracleField geometryField = new OracleField.Builder(targetGeometryFieldName, FieldType.GEOMETRY)
                .withInternalName(targetGeometryFieldInternalName)
                .withExtent(extentService.calculateExtent(spatialType, targetGeometryFieldName, QuerySpecification.newInstance("SELECT * FROM " + OracleUtils.quoted(shapeTable)), targetSpatialReference))
                .withGeometryType(GeometryType.POINT)
                .withSpatialType(spatialType)
                .build();

        // The spatial index is built with the WKID read back from the computed extent.
        SpatialReference spRef = SpatialReference.from(((ExtentSde) geometryField.getExtent()).getSpatialReference().getWkid());
        indexService.newSpatialIndex(geometryField, shapeTable, spRef);

        // Both joins are LEFT joins, so every source row is kept; rows without usable coordinates
        // get null for the new key and the geometry. The new key is read from the shape table, so
        // these values reflect the normalize rewrite.
        QuerySpecification resultSql = QuerySpecification.newInstance(
                StringTemplate.format("SELECT s.*, ${newKeyField}, ${newShapeField}  FROM (${baseQuery}) s LEFT JOIN ${bridgeTable} ON ${sourceKeyFieldSql} LEFT JOIN ${shapeTable} ON ${shapeTableJoin}")
                        .put("baseQuery", dataset.getQuerySpec().getTableSource())
                        .put("bridgeTable", OracleUtils.quoted(bridgeTable))
                        .put("sourceKeyFieldSql", sourceKeyFields.stream().map(f -> OracleUtils.quoted(f.getInternalName())).map(f -> "s." + f + " = " + OracleUtils.quoted(bridgeTable) + "." + f).collect(Collectors.joining(" AND ")))
                        .put("shapeTable", OracleUtils.quoted(shapeTable))
                        .put("newKeyField", OracleUtils.quoted(shapeTable, newKeyField.getInternalName()))
                        .put("shapeTableJoin", OracleUtils.quoted(bridgeTable, newKeyField.getInternalName()) + " = " + OracleUtils.quoted(shapeTable, newKeyField.getInternalName()))
                        .put("newShapeField", OracleUtils.quoted(targetGeometryFieldInternalName))
                        .build(),
                dataset.getQuerySpec());

        // The result carries the final query, plus entity types and relationships that describe
        // where the new key and the geometry belong.
        OracleDataset result = createResultDataset(sqlRunner, dataset, sourceEntityType, locationFields, newKeyField, sourceKeyFields, resultSql, geometryField, isNormalize);
        resultReceiver.update(result);
    }

    /**
     * Every dataset built here shares the source's name and connector id; the warnings list is
     * always the empty one from getWarnings.
     */
    private static OracleDataset.Builder buildDataset(QuerySpecification query,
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
     * In normalize mode, the first step finds fields that have the same cardinality as the
     * location fields. If these include all source key fields, each source row has its own
     * location, so the geometry stays denormalized. Otherwise the location is split into its own
     * entity type.
     */
    public static OracleDataset createResultDataset(OracleRunner sqlRunner,
                                                    OracleDataset sourceDataset,
                                                    EntityType<OracleField> sourceEntityType,
                                                    List<OracleField> sourceLocationFields,
                                                    OracleField newKeyField,
                                                    List<OracleField> sourceKeyFields,
                                                    QuerySpecification resultSql,
                                                    OracleField geometryField,
                                                    boolean isNormalize) {
        if (isNormalize) {
            Collection<OracleField> fieldsThatHaveSameCardinalityAsLocationFields = OracleCardinalityService.getFieldsThatHaveSameCardinality(sourceDataset, sourceLocationFields, sqlRunner);
            if (fieldsThatHaveSameCardinalityAsLocationFields.containsAll(sourceKeyFields))
                return createDenormalizedDataset(sourceDataset, sourceEntityType, sourceKeyFields, resultSql, geometryField);
            // Collects the key fields of every entity type, without repeats. These are removed
            // from the fields that move into the new location entity, so no entity loses its own
            // key.
            List<OracleField> allKeyFields = sourceDataset.getEntityTypes().stream()
                    .map(e -> e.getKeyFields(sourceDataset.getFields()))
                    .flatMap(Collection::stream)
                    .distinct()
                    .collect(Collectors.toList());
            return createNormalizedDataset(sourceDataset, sourceEntityType, newKeyField, resultSql, geometryField, fieldsThatHaveSameCardinalityAsLocationFields.stream().filter(f -> !allKeyFields.contains(f)).collect(Collectors.toList()));
        } else {
            return createDenormalizedDataset(sourceDataset, sourceEntityType, sourceKeyFields, resultSql, geometryField);
        }
    }

    /**
     * The geometry is added to the source entity type, unless that entity type already has a
     * geometry field. In that case a new one-to-one entity type holds it instead. Both branches
     * mark the state as mixed with STATIC.
     */
    private static OracleDataset createDenormalizedDataset(OracleDataset sourceDataset,
                                                           EntityType<OracleField> sourceEntityType,
                                                           List<OracleField> sourceKeyFields,
                                                           QuerySpecification resultSql,
                                                           OracleField geometryField) {
        // Only one geometry field can sit on an entity type here, so a second one must go into a
        // separate entity type.
        if (sourceEntityType.getFields().stream().anyMatch(f -> f.getType() == FieldType.GEOMETRY)) {
            // Source already has a geometry, so the new geometry goes into a new one-to-one entity type
            Map<OracleField, OracleField> newKeyFields = sourceKeyFields.stream()
                    .collect(StreamUtils.toLinkedMap(f -> f,
                            f -> {
                                // Each source key gets a copy with a name made valid against the
                                // dataset's fields, giving the new entity type key columns of its
                                // own. For example, key "id" might become a differently named copy
                                // if "id" is taken.
                                String newKeyFieldName = OracleUtils.getValidFieldName(f.getName(), sourceDataset.getFields().stream().map(Field::getName).collect(Collectors.toSet()));
                                return new OracleField.Builder(f).withName(newKeyFieldName).withInternalName(newKeyFieldName).build();
                            }));

            // The query is wrapped so that each copied key column appears again under its new
            // name, with the same values as the original key.
            resultSql = QuerySpecification.newInstance(String.format("SELECT s.*,%s FROM (%s) s",
                    newKeyFields.entrySet().stream().map(e -> OracleUtils.quoted(e.getKey().getInternalName()) + " AS " + OracleUtils.quoted(e.getValue().getInternalName())).collect(Collectors.joining(",")),
                    resultSql.getTableSource()), resultSql);
            // The new entity type is keyed by the copied key fields and holds only those and the
            // geometry. Its display field comes from the source entity type.
            EntityType<OracleField> entityType = new EntityType<>(newKeyFields.values().stream().map(AbstractField::getName).collect(Collectors.toList()),
                    ListUtils.merge(newKeyFields.values(), Stream.of(new OracleField.Builder(geometryField).withDisplayField(FieldUtils.getDisplayField(sourceEntityType.getFields())).build())));

            Relationship<EntityType<OracleField>> relationship = new Relationship<>(entityType, sourceEntityType, Relationship.Cardinality.ONE_TO_ONE);
            List<EntityType<OracleField>> finalEntityTypes = ListUtils.merge(sourceDataset.getEntityTypes(), Stream.of(entityType));
            List<Relationship<EntityType<OracleField>>> finalRelationships = ListUtils.merge(sourceDataset.getRelationships(), Stream.of(relationship));
            return buildDataset(resultSql, finalRelationships, finalEntityTypes, sourceDataset.getName(), sourceDataset.getConnectorId(), State.mix(sourceDataset.getState(), State.STATIC)).build();
        } else {
            // Replaces only the source entity type, found by reference equality, with a copy that
            // has the geometry appended. The other entity types pass through unchanged.
            List<EntityType<OracleField>> entityTypes = sourceDataset.getEntityTypes().stream()
                    .map(e -> {
                        if (e == sourceEntityType)
                            return new EntityType<>(sourceEntityType.getKeyFieldNames(),
                                    ListUtils.merge(sourceEntityType.getFields(), Stream.of(new OracleField.Builder(geometryField).withDisplayField(FieldUtils.getDisplayField(sourceEntityType.getFields())).build())));
                        return e;
                    }).collect(Collectors.toList());
            // Relationships are rebuilt against the new entity type list, so ones that pointed at
            // the replaced source entity type are brought up to date.
            return buildDataset(resultSql, OracleCardinalityService.getUpdatedRelationships(sourceDataset.getRelationships(), entityTypes, null), entityTypes, sourceDataset.getName(), sourceDataset.getConnectorId(), State.mix(sourceDataset.getState(), State.STATIC)).build();
        }
    }

    /**
     * Builds an entity type keyed by the new OID, holding the fields that have the same
     * cardinality as the location, plus the key and the geometry. It is linked one-to-many to the
     * source entity type.
     */
    private static OracleDataset createNormalizedDataset(OracleDataset sourceDataset, EntityType<OracleField> sourceEntityType, OracleField newKeyField, QuerySpecification resultSql, OracleField geometryField, Collection<OracleField> fieldsThatHaveSameCardinalityAsLocationFields) {
        List<OracleField> entityFields = new ArrayList<>(fieldsThatHaveSameCardinalityAsLocationFields);
        entityFields.add(newKeyField);
        // The geometry's display field is picked from the fields already gathered, which include
        // the new key.
        entityFields.add(new OracleField.Builder(geometryField).withDisplayField(FieldUtils.getDisplayField(entityFields)).build());

        EntityType<OracleField> entityType = new EntityType<>(Collections.singletonList(newKeyField.getName()), entityFields);
        List<EntityType<OracleField>> finalEntityTypes = ListUtils.merge(sourceDataset.getEntityTypes().stream()
                .map(e -> {
                    // Fields moved into the new entity type are removed from every existing entity
                    // type, so each field appears in exactly one entity type.
                    List<OracleField> fields = e.getFields().stream().filter(o -> !fieldsThatHaveSameCardinalityAsLocationFields.contains(o)).collect(Collectors.toList());
                    return new EntityType<>(e.getKeyFieldNames(), fields);
                }), Stream.of(entityType));
        Relationship<EntityType<OracleField>> relationship = new Relationship<>(entityType, sourceEntityType, Relationship.Cardinality.ONE_TO_MANY);
        // The new relationship is appended first, then the whole list is updated against the
        // changed entity types.
        List<Relationship<EntityType<OracleField>>> finalRelationships = OracleCardinalityService.getUpdatedRelationships(ListUtils.merge(sourceDataset.getRelationships(), Stream.of(relationship)), finalEntityTypes, null);
        return buildDataset(resultSql, finalRelationships, finalEntityTypes, sourceDataset.getName(), sourceDataset.getConnectorId(), State.mix(sourceDataset.getState(), State.STATIC)).build();
    }

    /**
     * Rewrites each shape key to the key of an existing point with the same X and Y, if one
     * exists. Otherwise the key is shifted past the sum of the existing maximum keys.
     */
    public static void updateKeyFieldInShapeTableToMatchExistingPoints(OracleDataset dataset, SpatialReference targetSpatialReference, String targetGeometryFieldInternalName, OracleField newKeyField, SpatialFunctions ogcFunctions, String shapeTable, OracleRunner sqlRunner) {
        boolean update = false;
        // One scalar subquery per matching point field; together they form the argument list of
        // COALESCE, so the first entity type and field in loop order that finds a match wins.
        StringJoiner selectExistingOidSql = new StringJoiner(",");
        // Sum of the maximum keys across the entity types that qualify. For example, maxima 500
        // and 200 give 700, so unmatched shape key 3 becomes 703 and stays above both ranges.
        int maxId = 0;
        for (EntityType<OracleField> entityType : dataset.getEntityTypes()) {
            OracleField keyField = getSingleIntegerKeyField(dataset, entityType);
            if (keyField == null)
                continue;
            List<OracleField> pointFieldsWithSameSref = getPointFieldsWithSameSref(targetSpatialReference, entityType);
            if (!pointFieldsWithSameSref.isEmpty()) {
                QuerySpecification query = dataset.getQuerySpec(entityType, pointFieldsWithSameSref);
                for (OracleField field : pointFieldsWithSameSref) {
                    // Compares the X and Y values of the existing geometry with those of the new
                    // one, and takes the first matching row's key; ROWNUM = 1 keeps the subquery
                    // scalar even with duplicate points.
                    selectExistingOidSql.add(
                            StringTemplate.format("(SELECT ${sourceKeyField} FROM (${sourceQuery}) sx WHERE ${shape} IS NOT NULL AND ${shapeX}=${newShapeX} AND ${shapeY}=${newShapeY} AND ROWNUM = 1)")
                                    .put("sourceQuery", query.getTableSource())
                                    .put("shape", OracleUtils.escapeIdentifier(field.getInternalName()))
                                    .put("shapeX", ogcFunctions.ST_X(OracleUtils.escapeIdentifier(field.getInternalName())))
                                    .put("shapeY", ogcFunctions.ST_Y(OracleUtils.escapeIdentifier(field.getInternalName())))
                                    .put("newShapeX", ogcFunctions.ST_X(OracleUtils.escapeIdentifier(targetGeometryFieldInternalName)))
                                    .put("newShapeY", ogcFunctions.ST_Y(OracleUtils.escapeIdentifier(targetGeometryFieldInternalName)))
                                    .put("sourceKeyField", OracleUtils.quoted(keyField.getInternalName()))
                                    .build()
                    );
                }
                // Counted once per entity type, not per point field, since all its fields share
                // one key.
                maxId += getMaxId(keyField, query, sqlRunner);
                update = true;
            }
        }

        // With no entity type that qualifies, the shape keys stay as the plain row numbers 1..n.
        if (update) {
            QuerySpecification sql = QuerySpecification.newInstance(
                    StringTemplate.format("UPDATE ${shapeTable} SET ${newKeyField}=COALESCE(${selectExistingOidSql}, ${maxId}+${newKeyField})")
                            .put("shapeTable", OracleUtils.quoted(shapeTable))
                            .put("newKeyField", OracleUtils.quoted(newKeyField.getInternalName()))
                            .put("maxId", maxId)
                            .put("selectExistingOidSql", selectExistingOidSql)
                            .build(),
                    dataset.getQuerySpec());
            sqlRunner.execute(sql);
        }
    }

    /**
     * Reads the single aggregate row. For an empty source, MAX is NULL, which JDBC getInt returns
     * as 0, so the offset then adds nothing.
     */
    private static int getMaxId(OracleField keyField, QuerySpecification query, OracleRunner sqlRunner) {
        return sqlRunner.query(
                StringTemplate.format("SELECT MAX(${keyField}) FROM (${sourceQuery}) s")
                        .put("keyField", OracleUtils.quoted(keyField.getInternalName()))
                        .put("sourceQuery", query.getTableSource())
                        .build(),
                rs -> {
                    rs.next();
                    return rs.getInt(1);
                });
    }

    /**
     * Returns an empty list; every dataset built by this class carries no warnings.
     */
    protected static List<Warning> getWarnings() {
        return Collections.emptyList();
    }

    /**
     * Source of the spatial reference used for the point WKID, both in execute and
     * createShapeTable.
     */
    protected SpatialReference getTargetSpatialReference() {
        return parameters.getSpatialReference();
    }

    /**
     * Returns the X field then the Y field. Both the entity type lookup and the bridge join
     * condition use this list.
     */
    protected List<OracleField> getLocationFields(OracleDataset dataset) {
        return Lists.newArrayList(
                dataset.getField(parameters.getXField()),
                dataset.getField(parameters.getYField())
        );
    }


    /**
     * Builds one row per distinct non-null X/Y pair. Each row gets a key from ROW_NUMBER in X, Y
     * order, the raw coordinates, and a point built with the target WKID. For example, (1,2),
     * (1,2), (3,0) become key 1 for (1,2) and key 2 for (3,0).
     */
    protected void createShapeTable(OracleDataset dataset, QuerySpecification sourceQuery, OracleField targetKeyField, String targetTable, String targetGeometryFieldInternalName, SpatialReference spatialReference, SpatialFunctions ogcFunctions) {
        OracleField sourceXField = dataset.getField(parameters.getXField());
        OracleField sourceYField = dataset.getField(parameters.getYField());
        String optBoundsSql;
        // For a geographic coordinate system, pairs outside longitude -180..180 or latitude
        // -90..90 are dropped. For example, x = 200 gives no shape row, so that source row gets a
        // null geometry.
        if (spatialReference.toCoreSpatialReference().getCoordinateSystemType() == com.esri.core.geometry.SpatialReference.Type.Geographic) {
            optBoundsSql = " AND ${x} BETWEEN -180 AND 180 AND ${y} BETWEEN -90 AND 90";
        } else {
            optBoundsSql = "";
        }

        // The bounds fragment contains ${x} and ${y} placeholders of its own; it is supplied as
        // the "bound" value in the same template as the other placeholders. GROUP BY removes
        // duplicate pairs before numbering, so the keys run 1..n without gaps.
        String sql = StringTemplate.format("CREATE TABLE ${shapeTable} AS SELECT ROW_NUMBER() OVER(ORDER BY ${x}, ${y}) AS ${newKeyField},${x}, ${y}, ${pointExpression} AS ${newShapeField} FROM (SELECT ${x}, ${y} FROM (${sourceQuery}) p WHERE ${x} IS NOT NULL AND ${y} IS NOT NULL ${bound} GROUP BY ${x}, ${y}) s")
                .put("sourceQuery", sourceQuery.getTableSource())
                .put("shapeTable", OracleUtils.escapeIdentifier(targetTable))
                .put("x", OracleUtils.escapeIdentifier(sourceXField.getInternalName()))
                .put("y", OracleUtils.escapeIdentifier(sourceYField.getInternalName()))
                .put("pointExpression", ogcFunctions.ST_Point(
                        OracleUtils.escapeIdentifier(sourceXField.getInternalName()),
                        OracleUtils.escapeIdentifier(sourceYField.getInternalName()),
                        getTargetSpatialReference().getWkid()))
                .put("newShapeField", OracleUtils.escapeIdentifier(targetGeometryFieldInternalName))
                .put("newKeyField", OracleUtils.escapeIdentifier(targetKeyField.getInternalName()))
                .put("bound", optBoundsSql)
                .build();

        QuerySpecification createTableQuery = QuerySpecification.newInstance(
                sql,
                sourceQuery
        );
        sqlRunner.execute(createTableQuery);
        // Index on the key column, for the normalize update and for the later join from the bridge
        // table.
        indexService.newTableIndex(targetTable, targetKeyField.getInternalName(), null);
    }
}
