/*
 * Turns a dataset's x and y coordinate columns into a point geometry field backed by HANA tables.
 * execute imports the dataset if needed and writes each distinct coordinate pair into a new shape
 * table, with a row-number key and an ST_GEOMETRY point. When normalizing, it remaps those keys
 * onto existing point ids. It then fills a bridge table that links source key values to shape
 * keys. The result query left-joins the source rows through the bridge to the shape table, and
 * createResultDataset decides whether the geometry gets its own entity type or joins the source
 * one.
 */
package com.esri.insights.saphana.tools;

import com.esri.core.geometry.SpatialReference;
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
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.HanaCardinalityService;
import com.esri.insights.saphana.HanaColumnTableService;
import com.esri.insights.saphana.HanaSpatialReferenceService;
import com.esri.insights.saphana.HanaUtils;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaExtent;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.HanaSpatialReference;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * All fields are final and set once in the constructor; each execute call creates new tables under
 * names from tableNameGenerator and registers them on the result receiver.
 */
public class LocateCoordinatesTool implements Tool {

    /**
     * Placeholder keys reused across several StringTemplate calls; each must match the ${...} name
     * in the template it fills, e.g. NEW_KEY_FIELD fills ${newKeyField}.
     */
    private static final String SOURCE_QUERY = "sourceQuery";
    private static final String SHAPE_TABLE_NAME = "shapeTable";
    private static final String NEW_KEY_FIELD = "newKeyField";
    protected final HanaSQLRunner sqlRunner;
    protected final LocateParameters.LocateCoordinateParameters parameters;
    protected final HanaSpatialReferenceService hanaSpatialReferenceService;
    /**
     * The input may not yet be a HANA dataset; execute passes it through the importer and casts
     * the result to HanaDataset.
     */
    private final Dataset<? extends Field> inDataset;
    /**
     * Used only to compute the extent of the new geometry column by querying the shape table.
     */
    private final HanaExtentService extentService;
    /**
     * Receives a prefix ("locate_" for the shape table, "locate_bridge_" for the bridge table) and
     * returns the table name to create.
     */
    private final Function<String, String> tableNameGenerator;
    /**
     * Serves as the output field name, the shape table's geometry column name, and the base of the
     * new key field name ("<name>_id").
     */
    private final String targetGeometryFieldName;
    /**
     * When true, execute remaps shape keys onto existing point ids and createResultDataset may
     * split the geometry into its own entity type.
     */
    private final boolean isNormalize;
    private final DatasetImporterHana hanaDatasetImporter;

    /**
     * outField and the normalize flag are read from the parameters here, once; later changes to
     * the parameters object do not reach this instance.
     */
    public LocateCoordinatesTool(Dataset<? extends Field> dataset,
            LocateParameters.LocateCoordinateParameters parameters,
            HanaExtentService extentService, HanaSQLRunner sqlRunner,
            UnaryOperator<String> tableNameGenerator,
            HanaSpatialReferenceService hanaSpatialReferenceService,
            DatasetImporterHana hanaDatasetImporter) {
        inDataset = dataset;
        this.parameters = parameters;
        this.extentService = extentService;
        this.sqlRunner = sqlRunner;
        this.tableNameGenerator = tableNameGenerator;
        targetGeometryFieldName = parameters.getOutField();
        isNormalize = parameters.isNormalize();
        this.hanaSpatialReferenceService = hanaSpatialReferenceService;
        this.hanaDatasetImporter = hanaDatasetImporter;
    }

    /**
     * Builds the result for the normalized case: the fields that share the location fields'
     * cardinality move, with the new key and geometry, into a new entity type keyed by the new key
     * field, and that type is linked one-to-many to the source entity type.
     */
    private static HanaDataset createNormalizedDataset(
            HanaDataset sourceDataset,
            EntityType<HanaField> sourceEntityType,
            HanaField newKeyField,
            HanaQuery resultSql, HanaField geometryField,
            Collection<HanaField> fieldsThatHaveSameCardinalityAsLocationFields) {

        /*
         * SELECT s.* ,<newKeyField> , <newShapeField> FROM (<baseQuery>) s LEFT JOIN
         * <bridgeTable> ON <sourceKeyFieldSql> LEFT JOIN <shapeTable> ON
         * <shapeTableJoin>
         */

        List<HanaField> entityFields = new ArrayList<>(
                fieldsThatHaveSameCardinalityAsLocationFields);
        // The key is appended before the geometry, so the display field picked for the geometry is
        // chosen from a list that already includes the key.
        entityFields.add(newKeyField);
        entityFields.add(
                new HanaField.Builder(geometryField)
                        .withDisplayField(FieldUtils.getDisplayField(entityFields))
                        .build());
        // Keyed only by the new key field, whose values come from the shape table (row numbers or
        // remapped existing ids).
        EntityType<HanaField> entityType = new EntityType<>(
                Collections.singletonList(newKeyField.getName()), entityFields);
        // Each source entity type keeps its key names but loses the fields moved into the new
        // type, so no field appears in two entity types.
        List<EntityType<HanaField>> finalEntityTypes = ListUtils.merge(
                sourceDataset.getEntityTypes().stream().map(e -> {
                    List<HanaField> fields = e.getFields().stream()
                            .filter(o -> !fieldsThatHaveSameCardinalityAsLocationFields
                                    .contains(o))
                            .collect(Collectors.toList());
                    return new EntityType<>(e.getKeyFieldNames(), fields);
                }), Stream.of(entityType));
        // One shape row can serve many source rows because several source rows can share the same
        // coordinate pair.
        Relationship<EntityType<HanaField>> relationship = new Relationship<>(
                entityType, sourceEntityType, Relationship.Cardinality.ONE_TO_MANY);
        // Relationships are recomputed over the reshaped entity types, since fields were removed
        // from the source types.
        List<Relationship<EntityType<HanaField>>> finalRelationships = HanaCardinalityService
                .getUpdatedRelationships(
                        ListUtils.merge(sourceDataset.getRelationships(),
                                Stream.of(relationship)),
                        finalEntityTypes, null);
        // Name and connector id come from the source; warnings start empty.
        return new HanaDataset.Builder().withQuery(resultSql)
                .withName(sourceDataset.getName())
                .withConnectorId(sourceDataset.getConnectorId())
                .withEntityTypes(finalEntityTypes)
                .withState(State.mix(sourceDataset.getState(), State.STATIC))
                .withRelationships(finalRelationships)
                .withWarnings(Collections.emptyList()).build();
    }

    /**
     * Order matters: the shape table must exist before key remapping, and remapping must finish
     * before the bridge table copies keys from the shape table; otherwise bridge keys would not
     * match shape keys.
     */
    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices,
            CancellationService cancellationService) {
        // The cast assumes the importer always returns a HanaDataset; later steps use
        // HANA-specific methods on it.
        HanaDataset dataset = (HanaDataset) hanaDatasetImporter.importIfNotOwned(inDataset,
                resultReceiver, toolServices.getQueryServiceProvider(),
                cancellationService);

        // getLocationFields returns x first, then y.
        List<HanaField> locationFields = getLocationFields(dataset);
        EntityType<HanaField> sourceEntityType = dataset
                .getEntityTypeForFields(locationFields);

        HanaSpatialReference targetSpatialReference = getTargetSpatialReference();

        // The source query is restricted to the entity type holding the location fields; both the
        // shape and bridge tables read from it.
        HanaQuery locationSourceQuery = dataset.getQuerySpec(sourceEntityType,
                locationFields);
        // These key fields identify a source row and become the bridge table's join columns back
        // to the source.
        List<HanaField> sourceKeyFields = sourceEntityType.getKeyFields(dataset.getFields());

        // The name is made unique against existing field names, e.g. outField "Location" gives
        // "Location_id" unless a field of that name exists, in which case getValidFieldName picks
        // another.
        HanaField newKeyField = new HanaField.Builder(
                HanaUtils.getValidFieldName(targetGeometryFieldName + "_id", dataset.getFields()
                        .stream().map(Field::getName).collect(Collectors.toSet())),
                FieldType.OID).build();

        // Creates and fills the shape table; its name is registered as a reference on the result
        // receiver.
        String shapeTableName = createGeometricTable(resultReceiver, locationSourceQuery,
                newKeyField, dataset, targetSpatialReference);

        // Rewrites the shape table's row-number keys so that points equal to existing points reuse
        // their ids, and other points are shifted above the existing maximum.
        if (isNormalize) {
            updateKeyFieldInShapeTableToMatchExistingPoints(dataset, targetSpatialReference,
                    targetGeometryFieldName, newKeyField, shapeTableName, sqlRunner);
        }

        // The bridge table maps each source key combination to the shape key of its coordinate
        // pair.
        String bridgeTableName = createBridgeTable(resultReceiver, locationSourceQuery,
                shapeTableName, sourceKeyFields, newKeyField, locationFields, targetSpatialReference);

        // The internal name equals the shape table's geometry column name, because
        // createGeometricTable passes targetGeometryFieldName as that column's name.
        HanaField geometryField = new HanaField.Builder(targetGeometryFieldName, FieldType.GEOMETRY)
                .withInternalName(targetGeometryFieldName)
                //must replace shape column with geometry column internal name
                .withExtent(extentService.calculateExtent(new StringTemplate("SELECT ${shape} FROM ${targetTable}")
                        .put("shape", HanaUtils.escapeIdentifier(targetGeometryFieldName))
                        .put("targetTable", HanaUtils.escapeIdentifier(shapeTableName)).build(),
                        targetGeometryFieldName,
                        targetSpatialReference))
                .withGeometryType(GeometryType.POINT)
                .build();

        // The source query's rows are left-joined to the bridge on every source key field and then
        // to the shape table on the new key. Source rows whose coordinate pair was not written to
        // the shape table (null x or y, or out of geographic bounds) get null key and geometry
        // instead of being dropped.
        HanaQuery resultSql = HanaQuery.newInstance(StringTemplate.format(
                "SELECT s.* ,${newKeyField}, ${newShapeField} FROM (${baseQuery}) s LEFT JOIN ${bridgeTable} ON ${sourceKeyFieldSql}"
                        + "LEFT JOIN ${shapeTable} ON ${shapeTableJoin}")
                .put("baseQuery", dataset.getQuery().getTableSource())
                .put("bridgeTable", HanaUtils.escapeIdentifier(bridgeTableName))
                .put("sourceKeyFieldSql", sourceKeyFields.stream().map(f -> HanaUtils
                        .escapeIdentifier(f.getInternalName())).map(f -> "s." + f
                                + " = " + HanaUtils.escapeIdentifier(bridgeTableName)
                                + "." + f).collect(Collectors.joining(" AND ")))
                .put("shapeTable", HanaUtils.escapeIdentifier(shapeTableName))
                .put(NEW_KEY_FIELD, HanaUtils.quoted(shapeTableName, newKeyField.getInternalName()))
                .put("shapeTableJoin",
                        HanaUtils.quoted(bridgeTableName, newKeyField.getInternalName())
                                + " = "
                                + HanaUtils.quoted(shapeTableName, newKeyField.getInternalName()))
                .put("newShapeField", HanaUtils.escapeIdentifier(targetGeometryFieldName)).build(),
                dataset.getQuery());

        // Passes isNormalize through, so the same flag decides both the key remapping above and
        // the entity layout of the result.
        HanaDataset result = createResultDataset(sqlRunner, dataset,
                sourceEntityType, locationFields, newKeyField, sourceKeyFields, resultSql, geometryField, isNormalize);
        // The finished dataset is delivered only through the receiver; execute returns nothing.
        resultReceiver.update(result);
    }

    /**
     * Converts the requested spatial reference into the HANA form; its SRID is used for the
     * geometry column type and the WKT points.
     */
    protected HanaSpatialReference getTargetSpatialReference() {
        return hanaSpatialReferenceService
                .from(parameters.getSpatialReference());
    }

    /**
     * Both lookups use the parameter field names and are cast to HanaField; the x field must come
     * first because execute and createResultDataset treat the list as location fields in this
     * order.
     */
    protected List<HanaField> getLocationFields(HanaDataset dataset) {
        return  Lists.newArrayList(
                    (HanaField) dataset.getField(parameters.getXField()),
                    (HanaField) dataset.getField(parameters.getYField()));

    }

    /**
     * Creates a column table (key INTEGER, x and y DECIMAL, geometry ST_GEOMETRY with the target
     * SRID) and fills it with one row per distinct non-null x/y pair from sourceQuery.
     */
    protected void createShapeTable(HanaDataset dataset, HanaQuery sourceQuery,
            HanaField targetKeyField, String targetTable, String targetGeometryFieldInternalName,
            HanaSpatialReference targetSpatialReference) {

        HanaField sourceXField = (HanaField) dataset
                .getField(parameters.getXField());
        HanaField sourceYField = (HanaField) dataset
                .getField(parameters.getYField());

        // For a geographic target, pairs outside longitude −180..180 or latitude −90..90 are left
        // out, e.g. x = 200 yields no shape row; projected targets get no range check.
        final String optBoundsSql;
        if (targetSpatialReference
                .toCoreSpatialReference()
                .getCoordinateSystemType() == SpatialReference.Type.Geographic) {
            optBoundsSql = " AND ${x} BETWEEN -180 AND 180 AND ${y} BETWEEN -90 AND 90";
        } else {
            optBoundsSql = "";
        }

        // Grouping by x and y removes duplicates before numbering, so source rows (10,20),
        // (10,20), (11,20) and (null,5) yield two rows, keyed 1 and 2 by ROW_NUMBER, with points
        // built from the text 'POINT(x y)' in the target SRID.
        String sql = StringTemplate.format(" SELECT ROW_NUMBER() OVER() AS ${newKeyField}, ${x}, ${y}, "
                + "    NEW ST_GEOMETRY('POINT(' || ${x} || ' ' || ${y} || ')', ${wkid}) AS ${newShapeField} "
                + "FROM (SELECT ${x}, ${y} FROM (${sourceQuery}) p "
                + "WHERE ${x} IS NOT NULL AND ${y} IS NOT NULL ${bounds} "
                + "GROUP BY ${x}, ${y}) s")
                .put(SOURCE_QUERY, sourceQuery.getTableSource())
                .put("x", HanaUtils.escapeIdentifier(sourceXField.getInternalName()))
                .put("y", HanaUtils.escapeIdentifier(sourceYField.getInternalName()))
                .put("wkid", targetSpatialReference.getSrid())
                .put("newShapeField",
                        HanaUtils.escapeIdentifier(targetGeometryFieldInternalName))
                .put(NEW_KEY_FIELD, HanaUtils.escapeIdentifier(targetKeyField
                        .getInternalName()))
                .put("bounds", optBoundsSql)
                .build();

        // The x and y columns reuse the source fields' internal names; the bridge table query
        // depends on this to join the source and shape table column by column.
        sqlRunner.execute(new StringTemplate(
                " CREATE COLUMN TABLE ${tableName} ( ${newKeyField} INTEGER, ${x} DECIMAL, ${y} DECIMAL, ${newShapeField} ST_GEOMETRY(${srid}));")
                .put("tableName",
                        HanaUtils.escapeIdentifier(targetTable))
                .put(NEW_KEY_FIELD,
                        HanaUtils.escapeIdentifier(targetKeyField.getInternalName()))
                .put("x", HanaUtils.escapeIdentifier(sourceXField.getInternalName()))
                .put("y", HanaUtils.escapeIdentifier(sourceYField.getInternalName()))
                .put("newShapeField",
                        HanaUtils.escapeIdentifier(targetGeometryFieldInternalName))
                .put("srid", targetSpatialReference.getSrid()).build());

        // The insert runs the numbered SELECT built above; the table must already exist, so this
        // step comes after the CREATE.
        sqlRunner.execute(new StringTemplate("INSERT INTO ${tableName} (${tableContent});")
                .put("tableName",
                        HanaUtils.escapeIdentifier(targetTable))
                .put("tableContent", sql).build());
    }

    /**
     * Picks the result layout. Without normalization, or when the location fields' cardinality
     * group already includes every source key field, the geometry is denormalized onto the source
     * rows; otherwise it goes into a new entity type keyed by newKeyField.
     */
    public static HanaDataset createResultDataset(
            HanaSQLRunner sqlRunner, HanaDataset sourceDataset,
            EntityType<HanaField> sourceEntityType,
            List<HanaField> sourceLocationFields,
            HanaField newKeyField, Collection<HanaField> sourceKeyFields,
            HanaQuery resultSql,
            HanaField geometryField,
            boolean isNormalize) {

        if (isNormalize) {
            //based on the cardinality it can be the case that normalization will generate
            //no new tables, but we want to merge the results of this tool into exist
            //source table.
            Collection<HanaField> fieldsThatHaveSameCardinalityAsLocationFields = HanaCardinalityService.getFieldsThatHaveSameCardinality(sourceDataset, sourceLocationFields, sqlRunner);

            // If every source key field has the same cardinality as the location fields, each
            // source row already has its own coordinate pair, so a separate entity type would only
            // copy the source keys.
            if (fieldsThatHaveSameCardinalityAsLocationFields.containsAll(sourceKeyFields)) {
                //we don't have to create new tables so basically do a denormalization
                return createDenormalizedDataset(sourceDataset, sourceEntityType, sourceKeyFields, resultSql, geometryField);
            } else {
                //it it can be the case that fieldsThatHaveSameCardinalityAsLocationFields contains some keys fields from other entity types
                //that currently we don't support so we have to exclude them
                List<HanaField> allKeyFields = sourceDataset.getEntityTypes().stream()
                        .map(e -> e.getKeyFields(sourceDataset.getFields()))
                        .flatMap(Collection::stream)
                        .distinct()
                        .collect(Collectors.toList());

                // Key fields of any entity type are removed from the moved fields so
                // createNormalizedDataset never moves a key out of its entity type.
                List<HanaField> excludeKeysFromOtherTables = fieldsThatHaveSameCardinalityAsLocationFields.stream().filter(f -> !allKeyFields.contains(f)).collect(Collectors.toList());
                return createNormalizedDataset(sourceDataset, sourceEntityType, newKeyField, resultSql, geometryField, excludeKeysFromOtherTables);
            }
        } else {
            // Without normalization the shape keys stay as row numbers and the geometry is
            // attached to the source rows.
            return createDenormalizedDataset(sourceDataset, sourceEntityType, sourceKeyFields, resultSql, geometryField);
        }
    }

    /**
     * Attaches the geometry without a new shape-keyed entity type. If the source entity type
     * already has a geometry field, a separate entity type is made, keyed by copies of the source
     * key fields and linked one-to-one; otherwise the geometry is simply added to the source
     * entity type.
     */
    private static HanaDataset createDenormalizedDataset(
            HanaDataset sourceDataset, EntityType<HanaField> sourceEntityType,
            Collection<HanaField> sourceKeyFields,
            HanaQuery resultSql,
            HanaField geometryField) {
        // A second geometry field is not added to an entity type that already has one; this branch
        // gives the new geometry its own entity type instead.
        if (sourceEntityType.getFields().stream()
                .anyMatch(f -> f.getType() == FieldType.GEOMETRY)) {

            // A linked map keeps the source key order, so the alias columns in the query and the
            // key names of the new entity type follow the same order.
            Map<HanaField, HanaField> newKeyFields = sourceKeyFields.stream()
                    .collect(StreamUtils.toLinkedMap(
                            f -> f,
                            f -> {
                                // The copy gets a name not yet used in the source dataset; its
                                // name and internal name are set equal so the alias column in the
                                // query matches the field.
                                String newKeyFieldName = HanaUtils.getValidFieldName(
                                        f.getName(), sourceDataset.getFields().stream()
                                                .map(Field::getName)
                                                .collect(Collectors.toSet()));
                                return new HanaField.Builder(f).withName(newKeyFieldName)
                                        .withInternalName(newKeyFieldName).build();
                            }));

            // copies each source key field under its new name next to the source columns
            resultSql = HanaQuery.newInstance(
                    String.format(
                            "SELECT s.*,%s FROM (%s) s",
                            newKeyFields.entrySet().stream()
                                    .map(e -> HanaUtils
                                            .escapeIdentifier(e.getKey().getInternalName())
                                            + " AS " + HanaUtils
                                                    .escapeIdentifier(e.getValue().getInternalName()))
                                    .collect(Collectors.joining(",")),
                            resultSql.getTableSource()), resultSql);

            // The new entity type is keyed by the copied key fields and holds them plus the
            // geometry, whose display field is taken from the source entity type's fields.
            EntityType<HanaField> entityType = new EntityType<>(
                    newKeyFields.values().stream().map(AbstractField::getName)
                            .collect(Collectors.toList()),
                    ListUtils.merge(newKeyFields.values(),
                            Stream.of(new HanaField.Builder(geometryField)
                                    .withDisplayField(FieldUtils.getDisplayField(sourceEntityType
                                            .getFields()))
                                    .build())));
            // One-to-one because the copied keys and geometry come from the same rows as the
            // source entity type.
            Relationship<EntityType<HanaField>> relationship = new Relationship<>(
                    entityType, sourceEntityType, Relationship.Cardinality.ONE_TO_ONE);
            // The source entity types and relationships are kept unchanged and the new ones are
            // appended.
            List<EntityType<HanaField>> finalEntityTypes = ListUtils.merge(
                    sourceDataset.getEntityTypes(), Stream.of(entityType));
            List<Relationship<EntityType<HanaField>>> finalRelationships = ListUtils
                    .merge(sourceDataset.getRelationships(), Stream.of(relationship));
            return new HanaDataset.Builder().withQuery(resultSql)
                    .withName(sourceDataset.getName())
                    .withConnectorId(sourceDataset.getConnectorId())
                    .withEntityTypes(finalEntityTypes)
                    .withState(
                            State.mix(sourceDataset.getState(), State.STATIC))
                    .withRelationships(
                            finalRelationships)
                    .withWarnings(Collections.emptyList()).build();
        } else {
            // Only the source entity type gains the geometry field; every other entity type is
            // passed through as is.
            List<EntityType<HanaField>> entityTypes = sourceDataset.getEntityTypes().stream()
                    .map(e -> {
                        // Reference comparison: only the exact entity type object returned for the
                        // location fields is replaced.
                        if (e == sourceEntityType) {
                            return new EntityType<>(sourceEntityType.getKeyFieldNames(),
                                    ListUtils.merge(sourceEntityType.getFields(),
                                            Stream.of(new HanaField.Builder(geometryField)
                                                    .withDisplayField(FieldUtils.getDisplayField(
                                                            sourceEntityType
                                                                    .getFields()))
                                                    .build())));
                        } else {
                            return e;
                        }
                    }).collect(Collectors.toList());
            // Relationships are recomputed because the source entity type object was replaced by a
            // new one with one more field.
            return new HanaDataset.Builder().withQuery(resultSql)
                    .withName(sourceDataset.getName())
                    .withConnectorId(sourceDataset.getConnectorId())
                    .withEntityTypes(entityTypes)
                    .withState(
                            State.mix(sourceDataset.getState(), State.STATIC))
                    .withRelationships(
                            HanaCardinalityService.getUpdatedRelationships(
                                    sourceDataset.getRelationships(), entityTypes, null))
                    .withWarnings(Collections.emptyList()).build();
        }
    }

    /**
     * Creates and fills the bridge table linking each source key combination to the shape key of
     * its coordinate pair, and registers the table as a reference before creating it.
     */
    private String createBridgeTable(ResultReceiver resultReceiver,
            HanaQuery locationSourceQuery,
            String shapeTableName, List<HanaField> sourceKeyFields,
            HanaField newKeyField, List<HanaField> locationFields,
            HanaSpatialReference targetSpatialReference) {
        // The name is registered on the receiver right away, before the table exists.
        String bridgeTableName = tableNameGenerator.apply("locate_bridge_");
        resultReceiver
                .addReference(new Reference(Reference.Type.TABLE, bridgeTableName));

        // Source rows are matched to shape rows on every location field, with null equal to null.
        // Shape rows never hold null coordinates, so source rows with a null x or y get no bridge
        // row.
        final String sql = StringTemplate.format(
                "SELECT * FROM ( SELECT ${newKeyField}, ${sourceKeyFieldSql} FROM (${sourceQuery}) s "
                        + "JOIN ${shapeTable} t ON ${joinLocationFieldsSql}) bt")
                .put("sourceQuery", locationSourceQuery.getTableSource())
                .put("shapeTable", HanaUtils.escapeIdentifier(shapeTableName))
                .put("sourceKeyFieldSql", sourceKeyFields.stream()
                        .map(f -> "s." + HanaUtils.escapeIdentifier(f.getInternalName()))
                        .collect(Collectors.joining(",")))
                .put("newKeyField",
                        HanaUtils.escapeIdentifier(newKeyField.getInternalName()))
                .put("joinLocationFieldsSql",
                        locationFields.stream()
                                .map(f -> String
                                        .format("(s.%1$s=t.%1$s OR (s.%1$s IS NULL AND t.%1$s IS NULL))",
                                                HanaUtils.escapeIdentifier(f.getInternalName())))
                                .collect(Collectors.joining(" AND ")))
                .build();
        // Columns are the new key followed by the source key fields; the SRID is passed so any
        // geometry columns get the target type.
        HanaColumnTableService.createTableWithShapeFields(bridgeTableName,
                Stream.concat(Lists.newArrayList(newKeyField).stream(), sourceKeyFields.stream())
                        .collect(Collectors.toList()),
                sqlRunner, Integer.valueOf(targetSpatialReference.getSrid()));
        // Fills the table from the join above, which reads the shape table's keys as they are at
        // this moment, including any remapping done earlier.
        HanaColumnTableService.insertWithSql(bridgeTableName, sql, sqlRunner);
        return bridgeTableName;
    }

    /**
     * Generates the "locate_" table name, registers it on the receiver, and builds the shape table
     * using the output field name as the geometry column name.
     */
    private String createGeometricTable(ResultReceiver resultReceiver,
            HanaQuery locationSourceQuery,
            HanaField newKeyField, HanaDataset dataset,
            HanaSpatialReference targetSpatialReference) {
        String shapeTableName = tableNameGenerator.apply("locate_");
        resultReceiver
                .addReference(new Reference(Reference.Type.TABLE, shapeTableName));

        createShapeTable(dataset, locationSourceQuery, newKeyField, shapeTableName,
                targetGeometryFieldName, targetSpatialReference);
        return shapeTableName;
    }

    /**
     * <p>
     * It might be possible that locate tool would produce some new points, that are
     * identical to the existing points in the dataset
     * We try to prevent introducing duplicates by matching
     * equal points and use existing 'oid'; points without a match get an id
     * above the existing maximum ids.
     * </p>
     */
    public static void updateKeyFieldInShapeTableToMatchExistingPoints(
            HanaDataset dataset, HanaSpatialReference targetSpatialReference,
            String targetGeometryFieldName, HanaField newKeyField,
            String shapeTable,
            HanaSQLRunner sqlRunner) {
        // Stays false unless some entity type qualifies; then the shape table keeps its plain row
        // numbers.
        boolean update = false;
        // One subquery per qualifying point field, later passed to COALESCE in this order, so the
        // earliest matching field wins.
        StringJoiner selectExistingOidSql = new StringJoiner(",");
        // The MAX subqueries are joined with "+", so the offset for new keys is the sum of the
        // maxima of all qualifying entity types.
        StringJoiner maxIdSql = new StringJoiner("+");

        for (EntityType<HanaField> entityType : dataset.getEntityTypes()) {
            // Only entity types with a single integer key qualify; composite or non-integer keys
            // cannot be reused as the integer shape key.
            if (entityType.getKeyFieldNames().size() == 1
                    && ((HanaField) dataset.getField(entityType.getKeyFieldNames().get(0))).getType().isInteger()) {
                HanaField keyField = (HanaField) dataset.getField(entityType.getKeyFieldNames().get(0));
                // Only POINT fields whose extent's spatial reference equals the target can be
                // compared coordinate by coordinate with the new points.
                List<HanaField> pointFieldsWithSameSref = entityType
                        .getFields().stream()
                        .filter(f -> f.getGeometryType() == GeometryType.POINT)
                        .filter(f -> ((HanaExtent) f.getExtent()).getSpatialReference()
                                .isEqualTo(targetSpatialReference))
                        .collect(Collectors.toList());
                if (!pointFieldsWithSameSref.isEmpty()) {
                    // The query covers only this entity type and its matching point fields, and
                    // both subqueries read from it.
                    HanaQuery query = dataset.getQuerySpec(entityType,
                            pointFieldsWithSameSref);
                    for (HanaField field : pointFieldsWithSameSref) {
                        // Matches a new point to existing ones by equal minimum x and minimum y
                        // (the coordinates for a point); FIRST_VALUE ordered by key returns the
                        // smallest matching key, or null when there is no match.
                        selectExistingOidSql.add(StringTemplate.format("(SELECT FIRST_VALUE (${sourceKeyField} ORDER BY ${sourceKeyField}) "
                                + "   AS ${sourceKeyField} FROM (${sourceQuery}) sx WHERE ${shapeX}.ST_XMin() = ${shapeTable}.${newShapeX}.ST_XMin() "
                                + "  AND ${shapeY}.ST_YMin() = ${shapeTable}.${newShapeY}.ST_YMin())")
                                .put(SOURCE_QUERY, query.getTableSource())
                                .put("shapeX",
                                        HanaUtils.escapeIdentifier(field.getInternalName()))
                                .put("shapeY",
                                        HanaUtils.escapeIdentifier(field.getInternalName()))
                                .put("newShapeX",
                                        HanaUtils.escapeIdentifier(
                                                targetGeometryFieldName))
                                .put("newShapeY",
                                        HanaUtils.escapeIdentifier(
                                                targetGeometryFieldName))
                                .put("sourceKeyField",
                                        HanaUtils.escapeIdentifier(
                                                keyField.getInternalName()))
                                .build());
                    }
                    // The maximum key of this entity type; only qualifying entity types add a term
                    // to the sum.
                    maxIdSql.add(
                            StringTemplate.format("(SELECT MAX(${keyField}) FROM (${sourceQuery}) s) ")
                                    .put("keyField",
                                            HanaUtils.escapeIdentifier(keyField.getInternalName()))
                                    .put(SOURCE_QUERY, query.getTableSource()).build());
                    update = true;
                }
            }
        }

        // When no entity type qualifies, no UPDATE runs and the keys keep their values 1..n.
        if (update) {
            // Each key becomes the first existing id that matches, or else the sum of maxima plus
            // its own row number. With a maximum of 100, point 3 matching existing id 7 becomes 7
            // and unmatched point 4 becomes 104; with two maxima, 100 and 50, it becomes 154.
            final HanaQuery sql = HanaQuery.newInstance(StringTemplate.format("UPDATE ${shapeTable} SET "
                    + "${newKeyField}=COALESCE( ${selectExistingOidSql},(${maxIdSql})+${newKeyField})")
                    .put(SHAPE_TABLE_NAME, HanaUtils.escapeIdentifier(shapeTable))
                    .put(NEW_KEY_FIELD, HanaUtils.escapeIdentifier(newKeyField.getInternalName()))
                    .put("maxIdSql", maxIdSql)
                    .put("selectExistingOidSql", selectExistingOidSql).build(),
                    dataset.getQuery());
            sqlRunner.execute(sql);
        }
    }
}
