/*
 * Enriches an Oracle dataset's features with variables from a geoenrichment service, stores the
 * results in a new table, and publishes a dataset that joins those values back onto the input
 * rows. execute imports the input when needed, counts the rows of the geometry field's entity type
 * and checks them against a configured limit. runEnrich then pages features, ordered by key, into
 * the EnrichService. The service's callbacks create the table on the first result and insert every
 * batch. The offset, table name and variable-field list are shared between execute and those
 * callbacks, and execute reads the table name and fields after runEnrich returns to build the
 * joined query.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Empty;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EnrichParameters;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.featurelayer.FeatureSet;
import com.esri.insights.api.featurelayer.OrderBy;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.geoenrichment.EnrichService;
import com.esri.insights.geoenrichment.EnrichServiceFactory;
import com.esri.insights.geoenrichment.EnrichedFeature;
import com.esri.insights.geoenrichment.FeatureToEnrich;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.db.DBType;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.services.OracleCardinalityService;
import com.esri.insights.oracle.services.OracleIndexService;
import com.esri.insights.oracle.utils.OracleUtils;
import com.esri.insights.sde.ExtentSde;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EnrichTool implements Tool {
    /**
     * Read once when the class loads; a value of -1 turns the feature limit off, as the check in
     * execute shows.
     */
    private static final long MAX_INPUT_FEATURES = (Long) SettingsProvider.get(SettingsProvider.Setting.ENRICH_MAX_FEATURES);
    /**
     * Page size used both as the query limit and as the step that advances the shared offset.
     */
    private static final int DB_FETCH_SIZE = 100;
    private final EnrichParameters.Params params;
    private final EnrichServiceFactory enrichServiceFactory;
    private final OracleRunner sqlRunner;
    private final OracleIndexService indexService;
    private final Dataset<? extends Field> inDataset;
    private final DatasetImporterOracle datasetImporter;
    private final SpatialType targetSpatialType;

    public EnrichTool(EnrichParameters.Params parameters, EnrichServiceFactory enrichServiceFactory, Dataset<? extends Field> inDataset, OracleRunner sqlRunner, OracleIndexService indexService, DatasetImporterOracle datasetImporter, SpatialType targetSpatialType) {
        this.params = parameters;
        this.enrichServiceFactory = enrichServiceFactory;
        this.inDataset = inDataset;
        this.sqlRunner = sqlRunner;
        this.indexService = indexService;
        this.datasetImporter = datasetImporter;
        this.targetSpatialType = targetSpatialType;
    }

    /**
     * Wraps the source query as alias t and joins it to the enrich table on equality of every key
     * field, then appends each variable column after t.*. For example, keys ID and REGION give the
     * quoted form of t.ID = tbl.ID AND t.REGION = tbl.REGION.
     */
    private static QuerySpecification joinEnrichTable(OracleDataset dataset, List<OracleField> keyFields, List<OracleField> variableFields, String enrichTableName) {
        return QuerySpecification.newInstance(
                new StringTemplate("SELECT t.*,${enrichVariablesSql} FROM (${srcQuery}) t" +
                        " JOIN ${enrichTable} ON ${keyFieldsJoinSql}").
                        put("srcQuery", dataset.getQuerySpec().getTableSource()).
                        put("enrichTable", OracleUtils.quoted(enrichTableName)).
                        put("keyFieldsJoinSql", keyFields.stream().
                                map(f -> OracleUtils.quoted(f.getInternalName())).
                                map(f -> "t." + f + " = " + OracleUtils.quoted(enrichTableName) + "." + f).
                                collect(Collectors.joining(" AND "))).
                        put("enrichVariablesSql", variableFields.stream().map(f -> OracleUtils.quoted(enrichTableName) + "." + OracleUtils.quoted(f.getInternalName())).collect(Collectors.joining(","))).build(), dataset.getQuerySpec());
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        // Importing only when the dataset is not already owned lets the following SQL run against
        // an Oracle-backed copy.
        OracleDataset dataset = (OracleDataset) datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
        OracleField geometryField = (OracleField) dataset.getField(params.getGeometryField());
        // The entity type that holds the geometry field supplies the key fields that identify each
        // row in the enrich table.
        EntityType<OracleField> entityType = dataset.getEntityTypeForFields(Collections.singleton(geometryField));
        // get the full input geometries to enrich
        QuerySpecification sourceQuery = dataset.getQuerySpec(entityType, Collections.singletonList(geometryField));
        // count the features to enrich
        int count = sqlRunner.runQuery(QuerySpecification.newInstance(String.format("SELECT COUNT(*) FROM (%s) s", sourceQuery.getTableSource()), sourceQuery), (ResultSet rs) -> {
            // COUNT(*) returns exactly one row, so one call to next() is enough.
            rs.next();
            return rs.getInt(1);
        });
        // With a limit of 1000 and a count of 1001, this throws before any service call is made or
        // any table is created.
        if (MAX_INPUT_FEATURES != -1 && count > MAX_INPUT_FEATURES) {
            throw Errors.ENRICH_MAX_FEATURES.exception("exceededLimit", String.valueOf(MAX_INPUT_FEATURES));
        }
        List<OracleField> keyFields = entityType.getKeyFields(dataset.getFields());
        // These are atomic holders rather than plain locals because the runEnrich lambdas must
        // mutate them and execute reads them afterwards.
        AtomicInteger offset = new AtomicInteger(0);
        AtomicReference<String> tableName = new AtomicReference<>(null);
        // Stays empty until the first result callback fills it from the service's field list.
        List<OracleField> variableFields = new ArrayList<>();
        SpatialType spatialType = OracleUtils.getTargetSpatialType(dataset, targetSpatialType);
        runEnrich(resultReceiver, toolServices, dataset, geometryField, entityType, count, keyFields, offset, tableName, variableFields, spatialType, cancellationService);
        // Only the enriched entity type, matched by identity, is replaced by one that keeps its
        // key field names and adds the variable fields. Every other entity type passes through
        // unchanged.
        List<EntityType<OracleField>> newEntityTypes = dataset.getEntityTypes().stream().map(e -> {
            if (e == entityType) {
                List<OracleField> fields = ListUtils.newList(e.getFields());
                fields.addAll(variableFields);
                return SharedEntityTypeUtil.generateEntityType(e, e.getKeyFieldNames(), fields);
            } else {
                return e;
            }
        }).collect(Collectors.toList());

// join the enrich table to the input dataset
        QuerySpecification resultSql = joinEnrichTable(dataset, keyFields, variableFields, tableName.get());
        // The published dataset keeps the input's name and connector. Its relationships are
        // recomputed against the new entity types so they point at the rebuilt type.
        resultReceiver.update(new OracleDataset.Builder().
                withQuerySpec(resultSql).
                withName(dataset.getName()).
                        withConnectorId(dataset.getConnectorId()).
                        withEntityTypes(newEntityTypes).
                        withState(State.mix(dataset.getState(), State.STATIC)).
                        withRelationships(OracleCardinalityService.getUpdatedRelationships(dataset.getRelationships(), newEntityTypes, null)).
                        build());
    }

    private void runEnrich(ResultReceiver resultReceiver, ToolServices toolServices, OracleDataset dataset, OracleField geometryField, EntityType<OracleField> entityType, int count, List<OracleField> keyFields, AtomicInteger offset, AtomicReference<String> tableName, List<OracleField> variableFields, SpatialType spatialType, CancellationService cancellationService) {
        // The variables become a map from analysis variable to output field name that keeps the
        // parameter order. The spatial reference comes from the geometry field's extent, which
        // must be an ExtentSde for the cast to succeed.
        EnrichService enrichService = enrichServiceFactory.create(
                params.getCountry(),
                params.getVariables().stream().collect(StreamUtils.toLinkedMap(EnrichParameters.EnrichVariable::getAnalysisVariable, EnrichParameters.EnrichVariable::getOutField)),
                params.getDistance(), params.getUnits(),
                ((ExtentSde) geometryField.getExtent()).getSpatialReference(),
                params.getServiceUrl(), params.getToken());
        enrichService.enrich(count,
                () -> {
                    // Each supplier call reads the next page: getAndAdd returns the current offset
                    // before adding 100, so successive calls read from 0, 100, 200 and so on.
                    // Ordering by the key fields keeps these pages from overlapping or skipping
                    // rows.
                    FeatureSet featureSet = toolServices.getQueryServiceProvider().create(dataset.getConnectorId()).query(
                            dataset,
                            ListUtils.merge(entityType.getKeyFieldNames(), Stream.of(geometryField.getName())),
                            entityType.getKeyFieldNames().stream().map(OrderBy::new).collect(Collectors.toList()),
                            offset.getAndAdd(DB_FETCH_SIZE),
                            DB_FETCH_SIZE,
                            cancellationService);
                    // Only the key fields and the geometry were requested, so each FeatureToEnrich
                    // carries the geometry plus its key attributes.
                    return featureSet.getFeatures().stream().map(f -> new FeatureToEnrich(f.getGeometry(), f.getAttributes())).collect(Collectors.toList());
                },
                (fields, enrichedFeatures) -> {
                    // The table is created lazily because the variable column types are known only
                    // once the service returns its first field list.
                    if (tableName.get() == null) {
                        for (com.esri.insights.api.featurelayer.Field variableField : fields) {
                            OracleField field = new OracleField.Builder(variableField.getName(), variableField.getType()).withAlias(variableField.getAlias()).build();
                            variableFields.add(field);
                        }
                        String targetTable = createTable(keyFields, variableFields, spatialType, resultReceiver);
                        resultReceiver.addReference(new Reference(Reference.Type.TABLE, targetTable));
                        tableName.set(targetTable);
                    }
                    // Every batch, including the first one that triggered table creation, is
                    // inserted into the same table.
                    insertEnrichedFeatures(tableName.get(), enrichedFeatures, keyFields, variableFields);
                },
                progress -> resultReceiver.update(new Empty(progress, dataset.getConnectorId())));
    }

    private String createTable(List<OracleField> sourceKeyFields, List<OracleField> enrichVariableFields, SpatialType spatialType, ResultReceiver resultReceiver) {
        // The name is registered as a reference before the CREATE statement runs, so it is
        // recorded even if creation or indexing fails afterwards.
        String tableName = OracleUtils.generateRandomIdentifier("T$IN_ENRICH_", 4);
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, tableName));
        // Columns are the key fields followed by the variable fields, with types mapped through
        // DBType using the target spatial type. The primary key over the key fields allows one
        // enrichment row per source row, so a duplicate key makes the insert fail.
        String sql = StringTemplate.format("CREATE TABLE ${targetTable} ( ${fields}, CONSTRAINT ${tableConstraint} PRIMARY KEY (${newKeyField}))").
                put("targetTable", tableName).
                put("tableConstraint", OracleUtils.quoted("PK_" + tableName)).
                put("newKeyField", sourceKeyFields.stream().map(f -> OracleUtils.escapeIdentifier(f.getInternalName())).collect(Collectors.joining(","))).
                put("fields", Stream.concat(sourceKeyFields.stream(), enrichVariableFields.stream()).map(kf -> OracleUtils.quoted(kf.getInternalName()) + " " + DBType.fromFieldType(kf.getType(), spatialType)).collect(Collectors.joining(","))).
                build();
        sqlRunner.execute(sql);
        createIndexes(tableName, sourceKeyFields, enrichVariableFields, resultReceiver);
        return tableName;
    }

    private void insertEnrichedFeatures(String tableName, List<EnrichedFeature> features, List<OracleField> sourceKeyFields, List<OracleField> enrichVariableFields) {
        // The column list and the placeholder positions both follow this merged order, with keys
        // first and then variables.
        List<OracleField> fields = ListUtils.merge(sourceKeyFields.stream(), enrichVariableFields.stream());
        String sql = StringTemplate.format("INSERT INTO ${targetTable} (${fields}) VALUES (${values})").
                put("targetTable", OracleUtils.quoted(tableName)).
                put("fields", fields.stream().map(kf -> OracleUtils.quoted(kf.getInternalName())).collect(Collectors.joining(","))).
                put("values", fields.stream().map(f -> "?").collect(Collectors.joining(","))).
                build();
        try (Connection connection = sqlRunner.getConnection(); PreparedStatement pstmt = connection.prepareStatement(sql)) {
            for (EnrichedFeature f : features) {
                // Values are looked up by field name in the feature's key map merged with its
                // variable map, and a variable overrides a key that has the same name. A name that
                // is absent yields null, which is bound through setObject.
                Map<String, Object> attributes = new HashMap<>(f.getKey());
                attributes.putAll(f.getVariables());
                // JDBC parameter indexes are 1-based, so parameter i + 1 receives field i.
                for (int i = 0; i < fields.size(); i++) {
                    Object o = attributes.get(fields.get(i).getName());
                    if (o instanceof String) {
                        pstmt.setString(i + 1, (String) o);
                    } else {
                        pstmt.setObject(i + 1, o);
                    }
                }
                pstmt.addBatch();
            }
            // Each callback's features go to the database as one batch on a connection opened for
            // this call. Any SQLException is converted into the tool's exception type.
            pstmt.executeBatch();
        } catch (SQLException e) {
            throw OracleRunner.toInsightsException(e);
        }
    }

    /**
     * createTable passes only the variable fields as requiredFields, so only those fields are
     * examined here. A geometry field gets a SDO or ST spatial index depending on its spatial
     * type. The plain index is created only for a field that also appears among the key fields.
     */
    private void createIndexes(String tableName, List<OracleField> sourceKeyFields, List<OracleField> requiredFields, ResultReceiver resultReceiver) {
        for (OracleField field : requiredFields) {
            if (field.getType() == FieldType.GEOMETRY) {
                if (field.getSpatialType() != SpatialType.SDO_GEOMETRY) {
                    indexService.newSpatialIndexST(field, tableName, ((ExtentSde) field.getExtent()).getSpatialReference(), resultReceiver);
                } else {
                    indexService.newSpatialIndexSDO(field, tableName, ((ExtentSde) field.getExtent()).getSpatialReference(), resultReceiver);
                }
            }
            if (sourceKeyFields.contains(field)) {
                indexService.newIndex(field.getCatalogId(), resultReceiver);
            }
        }
    }
}
