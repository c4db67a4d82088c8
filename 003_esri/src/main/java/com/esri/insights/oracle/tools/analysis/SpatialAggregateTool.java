/*
 * Aggregates the rows of one Oracle dataset into the polygons of another and publishes the result
 * as a new table-backed dataset. execute imports both inputs where needed, narrows the source to
 * the fields the statistics use, and picks SDO or ST spatial functions. createAggregateTable then
 * builds the table with a single CREATE TABLE AS SELECT that joins source and polygons on
 * intersection and groups by the polygon keys, and adds a primary key and a spatial index. execute
 * finally describes that table as an OracleDataset whose fields are the polygon fields followed by
 * the statistic fields, and hands it to the ResultReceiver.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.SpatialAggregateParameters;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.oracle.SpatialFunctions;
import com.esri.insights.oracle.SpatialFunctionsSDO;
import com.esri.insights.oracle.SpatialFunctionsSTE;
import com.esri.insights.oracle.SpatialType;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceTable;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.services.OracleExtentService;
import com.esri.insights.oracle.services.OracleIndexService;
import com.esri.insights.oracle.services.OracleProjectService;
import com.esri.insights.oracle.tools.toolutils.AggregateUtils;
import com.esri.insights.oracle.tools.toolutils.SQLMaterializeUtils;
import com.esri.insights.oracle.utils.OracleInternalFieldNameService;
import com.esri.insights.oracle.utils.OracleUtils;
import com.esri.insights.sde.ExtentSde;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import static com.esri.insights.api.StatisticType.COUNT;
import static com.esri.insights.oracle.IdentifierEnquoterOracle.ENQUOTER;
import static com.google.common.collect.Lists.newArrayList;
import static java.util.stream.Collectors.toList;

/**
 * A Tool whose inputs are all fixed at construction; each execute call creates its own randomly
 * named result table and can create temporary tables, which it drops again.
 */
public class SpatialAggregateTool implements Tool {

    private static final Logger LOG = LoggerFactory.getLogger(SpatialAggregateTool.class);
    /**
     * Name prefix passed to OracleUtils.generateRandomTable for the result table and for any
     * temporary projection table.
     */
    private static final String PREFIX = "INS$_";
    private final SpatialAggregateParameters.Params params;
    private final Dataset<? extends Field> inDataset;

    private final Dataset<? extends Field> inPolygonDataset;
    /**
     * Built once from params; execute, the statistics SQL in createAggregateTable and
     * getStatsFields all read this list.
     */
    private final List<Statistic> statistics;
    private final OracleRunner sqlRunner;
    /**
     * Only used to name the primary key constraint of the result table.
     */
    private final Function<String, String> uniqueNameGenerator;
    private final OracleExtentService extentService;
    private final OracleIndexService indexService;
    private final OracleProjectService projectService;
    /**
     * Combined with the source dataset in OracleUtils.getTargetSpatialType to decide the spatial
     * type, which selects SDO or ST functions and is stamped on every result field.
     */
    private final SpatialType targetSpatialType;
    private final DatasetImporterOracle datasetImporter;

    public SpatialAggregateTool(SpatialAggregateParameters.Params params,
                                Dataset<? extends Field> dataset,
                                Dataset<? extends Field> polygonDataset,
                                OracleRunner sqlRunner,
                                UnaryOperator<String> uniqueNameGenerator,
                                OracleProjectService projectService,
                                OracleExtentService extentService,
                                OracleIndexService indexService,
                                SpatialType targetSpatialType,
                                DatasetImporterOracle datasetImporter) {
        this.params = params;
        this.inDataset = dataset;
        this.inPolygonDataset = polygonDataset;
        this.statistics = ListUtils.newList(params.getStatistics());
        this.sqlRunner = sqlRunner;
        this.uniqueNameGenerator = uniqueNameGenerator;
        this.extentService = extentService;
        this.indexService = indexService;
        this.projectService = projectService;
        this.targetSpatialType = targetSpatialType;
        this.datasetImporter = datasetImporter;
    }


    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {

        // Both datasets are brought into Oracle if needed, because the aggregation is a single SQL
        // statement that joins them.
        OracleDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver,
                toolServices.getQueryServiceProvider(), cancellationService);

        OracleDataset polygonDataset = datasetImporter.importIfNotOwned(inPolygonDataset, resultReceiver,
                toolServices.getQueryServiceProvider(), cancellationService);

        OracleField geometryField = dataset.getField(params.getGeometry());
        // Without a COUNT statistic only the source geometry and the fields named by statistics
        // are kept, which narrows the source query; with any COUNT every field is kept. Example:
        // SUM(pop) and MAX(age) on geometry shape keep shape, pop and age, in the dataset's field
        // order.
        List<OracleField> usedFields = statistics.stream().noneMatch(s -> s.getType().equals(COUNT)) ?
                dataset.getFields()
                        .stream()
                        .filter(f -> f == geometryField || statistics.stream().anyMatch(s -> f.getName().equals(s.getField())))
                        .collect(toList()) :
                dataset.getFields();
        SpatialType spatialType = OracleUtils.getTargetSpatialType(dataset, targetSpatialType);
        // SDO_GEOMETRY selects the SDO functions; every other type falls back to the ST functions.
        SpatialFunctions ogcFunctions = spatialType == SpatialType.SDO_GEOMETRY ? SpatialFunctionsSDO.INSTANCE : SpatialFunctionsSTE.INSTANCE;
        EntityType<OracleField> sourceEntityType = dataset.getEntityTypeForFields(usedFields);
        QuerySpecification sourceQuery = dataset.getQuerySpec(sourceEntityType, usedFields);
        OracleField polygonGeometryField = polygonDataset.getField(params.getPolygonGeometry());
        EntityType<OracleField> polygonEntityType = polygonDataset.getEntityTypeForField(polygonGeometryField);
        // Every field of the polygon entity is carried into the result; only its geometry column
        // is renamed.
        List<OracleField> polygonFields = polygonDataset.getRelatedFields(polygonEntityType);

        QuerySpecification polygonSourceQuery = polygonDataset.getQuerySpec(polygonEntityType, polygonFields);
        // The same name service produces the statistic field names here and, through
        // fieldNameToInternalName, the statistic column aliases in the SQL. This keeps the created
        // columns and the described fields in step.
        OracleInternalFieldNameService oracleInternalFieldNameService =
                new OracleInternalFieldNameService(ListUtils.merge(polygonFields, geometryField));
        List<OracleField> statisticsFields = AggregateUtils.createStatisticsFields(
                dataset, statistics, oracleInternalFieldNameService)
                .collect(toList());
        // Distinct, non-blank field names used by statistics, so each referenced column is
        // selected once in the join; a COUNT without a field adds nothing.
        Set<String> fieldRefStatistics = statistics.stream()
                .map(Statistic::getField).filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());

        // Upper-cased because the SQL uses this name as an unquoted alias, which Oracle folds to
        // upper case. Example: internal name shape becomes column SHAPE.
        String newPolygonGeometryFieldName = polygonGeometryField.getInternalName().toUpperCase(Locale.ROOT);
        CatalogTable catalogTable = createAggregateTable(
                polygonFields,
                statisticsFields,
                fieldRefStatistics,
                dataset, sourceEntityType, sourceQuery, geometryField,
                polygonGeometryField, newPolygonGeometryFieldName, polygonDataset, polygonSourceQuery,
                spatialType, ogcFunctions, resultReceiver,
                oracleInternalFieldNameService.fieldNameToInternalName(),
                cancellationService);

        // Temporary field describing the new geometry column, built so the extent service can
        // measure that column in the freshly created table.
        OracleField newPolygonGeometryField = new OracleField.Builder(polygonGeometryField.getName(), polygonGeometryField.getType())
                .withInternalName(newPolygonGeometryFieldName)
                .withAlias(polygonGeometryField.getAlias())
                .withRole(polygonGeometryField.getRole())
                .withDisplayField(polygonGeometryField.getDisplayField())
                .withDrawingInfo(polygonGeometryField.getDrawingInfo())
                .withExtent(polygonGeometryField.getExtent())
                .withGeometryType(polygonGeometryField.getGeometryType())
                .withSpatialType(spatialType)
                .build();
        ExtentSde newExtent = extentService.forField(newPolygonGeometryField, QuerySpecification.newInstance("SELECT * FROM " + ENQUOTER.enquote(catalogTable)), cancellationService);

        // Result fields are the polygon fields in their order, with the geometry field given the
        // new name and extent, followed by the statistic fields.
        List<OracleField> resultFields = Stream
                .concat(
                        polygonFields.stream().map(f -> {

                            ExtentSde extent = f.getExtent();
                            String internalName = f.getInternalName();
                            if (f == polygonGeometryField) {
                                extent = newExtent;
                                internalName = newPolygonGeometryFieldName;
                            }
                            return new OracleField.Builder(f.getName(), f.getType())
                                    .withInternalName(internalName)
                                    .withAlias(f.getAlias())
                                    .withExpression(f.getExpression())
                                    .withChildFields(f.getChildFields())
                                    .withRole(f.getRole())
                                    .withDisplayField(f.getDisplayField())
                                    .withDrawingInfo(f.getDrawingInfo())
                                    .withExtent(extent)
                                    .withGeometryType(f.getGeometryType())
                                    .withSpatialType(spatialType)
                                    .build();
                        })
                        , statisticsFields.stream()
                )
                .collect(toList());
        // The result keeps the polygon entity's key fields as its keys.
        EntityType<OracleField> entityType = SharedEntityTypeUtil.generateEntityType(polygonEntityType, polygonEntityType.getKeyFieldNames(), resultFields);

        // Column list built from internal names, which match the column names produced by the
        // CREATE TABLE statement.
        List<String> columns = resultFields.stream().map(OracleField::getInternalName).collect(toList());
        OracleSourceTable source = new OracleSourceTable(catalogTable, columns);
        // Named after the polygon dataset but bound to the source dataset's connector. State mixes
        // both inputs with STATIC, and created takes the earliest of both inputs and now.
        OracleDataset resultDataset = new OracleDataset.Builder()
                .withName(polygonDataset.getName())
                .withConnectorId(dataset.getConnectorId())
                .withEntityTypes(Collections.singletonList(entityType))
                .withSource(source)
                .withState(State.mix(newArrayList(polygonDataset.getState(), dataset.getState(), State.STATIC)))
                .withCreated(State.earliest(newArrayList(polygonDataset.getCreated(), dataset.getCreated(), Instant.now().toEpochMilli())))
                .build();
        resultReceiver.update(resultDataset);
    }


    /**
     * Picks the source to join (a projected temporary table, a materialized table or the raw
     * query), then creates the result table and registers it as a reference. It then adds the
     * primary key and spatial index and returns the table. Temporary tables are dropped whether
     * this succeeds or throws; the result table is not.
     */
    private CatalogTable createAggregateTable(List<OracleField> polygonFields,
                                              List<OracleField> statisticsFields,
                                              Set<String> fieldRefStatistics,
                                              OracleDataset sourceDataset,
                                              EntityType<OracleField> sourceEntityType,
                                              QuerySpecification sourceQuery,
                                              OracleField geometryField,
                                              OracleField polygonGeometryField,
                                              String newPolygonGeometryFieldName,
                                              OracleDataset polygonDataset,
                                              QuerySpecification polygonQuery,
                                              SpatialType spatialType,
                                              SpatialFunctions ogcFunctions,
                                              ResultReceiver resultReceiver,
                                              UnaryOperator<String> nameToInternalName,
                                              CancellationService cancellationService) {
        CatalogTable targetTable = OracleUtils.generateRandomTable(sqlRunner, PREFIX);

        QuerySpecification query = sourceQuery;
        List<Table> dropTables = new ArrayList<>();
        // When the spatial references differ, the source geometry is projected into a temporary
        // table in the polygon's reference so the intersection compares like with like. The
        // columns from getStatsFields are carried along so the statistics can still be computed.
        if (!polygonGeometryField.getExtent().getSpatialReference().equals(geometryField.getExtent().getSpatialReference())) {
            CatalogTable tempTable = OracleUtils.generateRandomTable(sqlRunner, PREFIX);
            query = projectService.project(
                    tempTable,
                    getStatsFields(sourceDataset),
                    geometryField,
                    polygonGeometryField,
                    ogcFunctions,
                    sourceQuery,
                    resultReceiver,
                    cancellationService);
            dropTables.add(tempTable);
        }
        CatalogTable materializeTable = null;
        try {

            // The materialized table replaces the source query in the join, and it is also dropped
            // afterwards. A projected source is already a table, so it is used as it is.
            if (query == sourceQuery && SQLMaterializeUtils.needMaterialization(sourceDataset)) {
                // Reached only when no projection took place and SQLMaterializeUtils reports that
                // the source needs materializing.
                materializeTable = SQLMaterializeUtils.materializeSource(sqlRunner, sourceDataset, sourceEntityType, sourceQuery,
                        geometryField, indexService, cancellationService);
                dropTables.add(materializeTable);
            }

            EntityType<OracleField> polygonEntity = polygonDataset.getEntityTypeForField(polygonGeometryField);

            // Comma-prefixed list that exposes each statistic field of the source under its own
            // internal name, so the grouped query can read it from JT. Example: fields with
            // internal names POP and AGE give ",s.POP AS POP,s.AGE AS AGE" with each name
            // enquoted. An empty set gives "", leaving only the key columns.
            String stats = fieldRefStatistics.isEmpty() ? "" :
                    fieldRefStatistics.stream().map(f -> sourceDataset.getField(f).getInternalName())
                            .map(f -> "s." + ENQUOTER.enquote(f) + " AS " + ENQUOTER.enquote(f))
                            .collect(Collectors.joining(",", ",", ""));

            // Innermost select pairs each intersecting polygon and source row (JT) and keeps the
            // aliased polygon keys plus statistic columns. The middle select groups JT by those
            // keys into c, and the outer select joins c back to the polygons on the keys. Because
            // of the INNER JOINs, polygons with no intersecting source row are left out. The
            // ${geometry} and ${polygonGeometry} placeholders come from getWhereExpression and are
            // filled by this same template.
            String sql = new StringTemplate("CREATE TABLE ${targetTable} AS " +
                    "SELECT * FROM ( " +
                    "SELECT ${polygonFields}, ${statFieldRefsCalcQuery} FROM (${polygons}) p INNER JOIN ( " +
                    "SELECT ${keyRefsJT}, ${stats} FROM (SELECT ${keyRefsPoly} ${statFields} FROM (${polygons}) p " +
                    "INNER JOIN (${source}) s ON " + getWhereExpression(ogcFunctions, spatialType) + ") JT GROUP BY ${keyRefsJT} ) c ON " + queryJoinExpr(polygonEntity, polygonDataset) + ")")
                    .put("targetTable", ENQUOTER.enquote(targetTable))
                    .put("polygonFields", polygonFields.stream().map(f -> {
                        String internalName = f.getInternalName();
                        if (f == polygonGeometryField) {

                            // Left unquoted on purpose, so the column is created with the
                            // upper-cased name computed in execute.
                            return "p." + ENQUOTER.enquote(internalName) + " AS " + newPolygonGeometryFieldName;
                        }
                        return "p." + ENQUOTER.enquote(internalName);
                    }).collect(Collectors.joining(",")))
                    .put("statFieldRefsCalcQuery", statisticsFields.stream().map(f -> "c." + ENQUOTER.enquote(f.getInternalName()))
                            .collect(Collectors.joining(",")))
                    .put("polygons", polygonQuery.getTableSource())
                    .put("keyRefsJT", polygonEntity.getKeyFieldNames().stream().map(name -> polygonDataset.getField(name).getInternalName())
                            .map(f -> "JT." + ENQUOTER.enquote(OracleUtils.getAliasPolygon(f))).collect(Collectors.joining(",")))
                    .put("keyRefsPoly", polygonEntity.getKeyFieldNames().stream().map(f -> polygonDataset.getField(f).getInternalName())
                            .map(f -> "p." + ENQUOTER.enquote(f) + " AS " + ENQUOTER.enquote(OracleUtils.getAliasPolygon(f))).collect(Collectors.joining(",")))
                    .put("stats", AggregateUtils.createStatisticsSql(sourceDataset, statistics, "JT", nameToInternalName))
                    .put("statFields", stats)
                    .put("source", materializeTable != null ? ENQUOTER.enquote(materializeTable) : "(" + query.getTableSource() + ")")
                    .put("keyRefsCalcQuery", polygonEntity.getKeyFieldNames().stream().map(name -> polygonDataset.getField(name).getInternalName())
                            .map(f -> "c." + ENQUOTER.enquote(OracleUtils.getAliasPolygon(f))).collect(Collectors.joining(",")))
                    .put("polygonGeometry", ENQUOTER.enquote(polygonGeometryField.getInternalName()))
                    .put("geometry", ENQUOTER.enquote(geometryField.getInternalName()))
                    .build();

            // The statement embeds the table sources of both the (possibly projected) source query
            // and the polygon query, so it runs with a specification combined from both. The ALTER
            // below reuses it.
            QuerySpecification combined = QuerySpecification.combine(query, polygonQuery);
            sqlRunner.execute(
                    QuerySpecification.newInstance(sql, combined),
                    cancellationService
            );

            // Registered as soon as the table exists, before the key and index are added.
            resultReceiver.addReference(new Reference(Reference.Type.TABLE, targetTable.getName()));

            // The polygon key columns keep their internal names in the result, because the outer
            // select copies them from p without an alias.
            sql = new StringTemplate("ALTER TABLE ${targetTable} ADD CONSTRAINT ${primaryKey} PRIMARY KEY (${keys})")
                    .put("targetTable", ENQUOTER.enquote(targetTable))
                    .put("primaryKey", uniqueNameGenerator.apply("PK_" + targetTable.getName()))
                    .put("keys", polygonEntity.getKeyFieldNames().stream()
                            .map(name -> ENQUOTER.enquote(polygonDataset.getField(name).getInternalName()))
                            .collect(Collectors.joining(",")))
                    .build();
            sqlRunner.execute(
                    QuerySpecification.newInstance(sql, combined),
                    cancellationService
            );

            // The index uses the polygon field's WKID, and its kind (SDO or ST) follows the
            // polygon field's own spatial type.
            SpatialReference spRef = SpatialReference.from(polygonGeometryField.getExtent().getSpatialReference().getWkid());
            if (polygonGeometryField.getSpatialType() == SpatialType.SDO_GEOMETRY) {
                indexService.newSpatialIndexSDO(polygonGeometryField,
                        targetTable.getName(),
                        false,
                        spRef,
                        cancellationService);
            } else {
                indexService.newSpatialIndexST(polygonGeometryField,
                        targetTable.getName(),
                        spRef,
                        cancellationService);
            }

            return targetTable;
        } finally {
            // Drops only the projection and materialization tables collected in dropTables.
            SQLMaterializeUtils.dropTablesAndRefs(dropTables, sqlRunner);
        }

    }

    /**
     * Returns an intersection test that still holds the ${geometry} and ${polygonGeometry}
     * placeholders for the caller's template. The SDO form takes source then polygon and compares
     * with 'TRUE'; the ST form takes polygon then source and compares with 1.
     */
    private static String getWhereExpression(SpatialFunctions ogcFunctions, SpatialType spatialType) {
        String expr;
        if (spatialType == SpatialType.SDO_GEOMETRY) {
            expr = ogcFunctions.ST_Intersects("s.${geometry}", "p.${polygonGeometry}") + " = 'TRUE'";
        } else {
            expr = ogcFunctions.ST_Intersects("p.${polygonGeometry}", "s.${geometry}") + " = 1";
        }
        return expr;
    }

    /**
     * Builds the ANDed equality of each aliased key column in c with the polygon's key column.
     * Example: key internal names A and B give c.alias(A)= p.A AND c.alias(B)= p.B, with every
     * name enquoted.
     */
    private static String queryJoinExpr(EntityType<OracleField> polygonEntity, OracleDataset dataset) {
        return polygonEntity.getKeyFieldNames().stream().map(name -> dataset.getField(name).getInternalName())
                .map(f -> "c." + ENQUOTER.enquote(OracleUtils.getAliasPolygon(f)) + "= p." + ENQUOTER.enquote(f))
                .collect(Collectors.joining(" AND "));
    }

    /**
     * Lists the distinct enquoted internal names of the statistic fields, each followed by a
     * comma. It returns "" when statistics is null or holds just one COUNT. Example: SUM(pop) and
     * MEAN(pop) give a single entry, POP followed by a comma, and fieldless statistics are
     * skipped.
     */
    private String getStatsFields(OracleDataset dataset) {
        boolean onlyCount = statistics != null && statistics.size() == 1 && statistics.get(0).getType() == COUNT;
        return statistics != null && !onlyCount ?
                statistics.stream().map(Statistic::getField)
                        .filter(Objects::nonNull)
                        .map(f -> ENQUOTER.enquote(dataset.getField(f).getInternalName()))
                        .distinct().collect(Collectors.joining(",", "", ","))
                : "";
    }


}
