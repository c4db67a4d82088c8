/*
 * Aggregates the rows of one dataset into the polygons of another. Each polygon that intersects at
 * least one source row becomes one row of a new SQL Server table, holding the polygon's fields
 * followed by the requested statistics. execute brings both inputs into SQL Server and projects
 * them to the polygon geometry's spatial reference, using temporary tables named up front. It then
 * keeps only the source fields the statistics need and hands off to createAggregateTable, which
 * runs one SQL batch. After that it indexes the new table, drops the temporaries, computes the
 * result extent and passes a dataset describing the table to the result receiver.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.SpatialAggregateParameters;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.ExtentService;
import com.esri.insights.sqlserver.ExtentSqlServer;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.SqlServerIndexService;
import com.esri.insights.sqlserver.SqlServerInternalFieldNameService;
import com.esri.insights.sqlserver.SqlServerType;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceTable;
import com.esri.insights.sqlserver.db.DBUtils;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.tools.toolutils.AggregateUtils;
import com.esri.insights.sqlserver.tools.toolutils.ProjectService;
import com.esri.insights.sqlserver.tools.toolutils.SQLMaterializeUtils;
import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.esri.insights.sqlserver.IdentifierEnquoterMSSQL.ENQUOTER;

/**
 * Holds the parameters, the two input datasets and the SQL Server services given at construction;
 * all the work happens in a single execute call.
 */
@SuppressWarnings("PMD.LongVariable")
public class SpatialAggregateTool implements Tool {

    private final SpatialAggregateParameters.Params params;
    private final Dataset<? extends Field> inDataset;
    private final Dataset<? extends Field> inPolygonDataset;
    /**
     * Built from the parameters' statistics and used to choose source fields, to generate the
     * statistic SQL and to name the hidden count column.
     */
    private final List<Statistic> statistics;
    private final SQLServerSQLRunner sqlRunner;
    private final DatasetImporterSqlServer datasetImporter;
    private final ProjectService projectService;
    private final ExtentService extentService;
    private final SqlServerIndexService indexService;

    public SpatialAggregateTool(SpatialAggregateParameters.Params params,
                                Dataset<? extends Field> dataset,
                                Dataset<? extends Field> polygonDataset,
                                SQLServerSQLRunner sqlRunner,
                                DatasetImporterSqlServer datasetImporter,
                                ProjectService projectService,
                                ExtentService extentService,
                                SqlServerIndexService indexService) {
        this.params = params;
        this.inDataset = dataset;
        this.inPolygonDataset = polygonDataset;
        this.statistics = ListUtils.newList(params.getStatistics());
        this.sqlRunner = sqlRunner;
        this.datasetImporter = datasetImporter;
        this.projectService = projectService;
        this.extentService = extentService;
        this.indexService = indexService;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {

        // Both inputs go through the same importer, query service provider and cancellation
        // service, so later steps can treat both as SqlServerDataset.
        SqlServerDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
        SqlServerDataset polygonDataset = datasetImporter.importIfNotOwned(inPolygonDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

        SqlServerField inGeomField = dataset.getField(params.getGeometry());
        SqlServerField inPolygonField = polygonDataset.getField(params.getPolygonGeometry());
        // Both datasets are projected to this reference so that STIntersects compares geometries
        // in one system.
        SpatialReferenceSqlServer targetSrid = inPolygonField.getExtent().getSpatialReference();
        // Two separate random names with the same prefix, one per input, are passed to the
        // projection step and dropped in the finally block below.
        CatalogTable tempTableNameIn = SqlServer.generateRandomTable(sqlRunner, "sp_agg_");
        CatalogTable tempTableNamePolygon = SqlServer.generateRandomTable(sqlRunner, "sp_agg_");

        // True only when the input geometry is not GEOGRAPHY but the polygons are; for example
        // GEOMETRY points with GEOGRAPHY polygons gives true, while GEOGRAPHY on both sides gives
        // false.
        boolean ensureInGeoAsRoundEarth = !inGeomField.getSqlServerType().equals(SqlServerType.GEOGRAPHY) &&
                inPolygonField.getSqlServerType().equals(SqlServerType.GEOGRAPHY);
        dataset = projectService.getProjectedDataset(
                dataset,
                params.getGeometry(),
                targetSrid,
                ensureInGeoAsRoundEarth,
                tempTableNameIn,
                resultReceiver,
                cancellationService);

        // Mirror of the flag above: set only when the polygons are not GEOGRAPHY but the input
        // geometry is.
        boolean ensurePolyAsRoundEarth = !inPolygonField.getSqlServerType().equals(SqlServerType.GEOGRAPHY) &&
                inGeomField.getSqlServerType().equals(SqlServerType.GEOGRAPHY);
        polygonDataset = projectService.getProjectedDataset(
                polygonDataset,
                params.getPolygonGeometry(),
                targetSrid,
                ensurePolyAsRoundEarth,
                tempTableNamePolygon,
                resultReceiver,
                cancellationService);

        // Read again from the projected dataset, because the identity check in the filter below
        // and the SQL both need this dataset's field object.
        SqlServerField geometryField = dataset.getField(params.getGeometry());
        // With no COUNT statistic, only the geometry and the fields named by statistics are kept;
        // for example SUM on pop and AVG on income keep geometry, pop and income. Any COUNT keeps
        // every field.
        List<SqlServerField> usedFields = statistics.stream()
                .noneMatch(s -> s.getType().equals(StatisticType.COUNT)) ?
                dataset.getFields().stream()
                        .filter(f -> f == geometryField || statistics.stream().anyMatch(s -> f.getName().equals(s.getField())))
                        .collect(Collectors.toList()) :
                dataset.getFields();
        EntityType<SqlServerField> sourceEntityType = dataset.getEntityTypeForFields(usedFields);
        QuerySpecification sourceQuery = dataset.getQuerySpec(sourceEntityType, usedFields);
        SqlServerField polygonGeometryField = polygonDataset.getField(params.getPolygonGeometry());
        EntityType<SqlServerField> polygonEntityType = polygonDataset.getEntityTypeForField(polygonGeometryField);
        CatalogTable targetTable = SqlServer.generateRandomTable(sqlRunner, "spatial_aggregate_");
        // All fields related to the polygon entity type; they become the leading columns of the
        // result, in this order.
        List<SqlServerField> polygonFields = polygonDataset.getRelatedFields(polygonEntityType);
        QuerySpecification polygonSourceQuery = polygonDataset.getQuerySpec(polygonEntityType, polygonFields);

        // Seeded with the polygon fields and the source geometry field; the statistic fields are
        // named through it, and its name mapping is passed on to the statistic SQL.
        SqlServerInternalFieldNameService internalFieldNameService = new SqlServerInternalFieldNameService(ListUtils.merge(polygonFields, geometryField));
        List<SqlServerField> statisticsFields = AggregateUtils.createStatisticsFields(dataset, statistics, internalFieldNameService).collect(Collectors.toList());
        // The table must exist before the spatial index is built, and the reference is added only
        // after both steps succeed.
        try {
            createAggregateTable(targetTable, polygonFields, statisticsFields, dataset, sourceEntityType, sourceQuery, geometryField, polygonGeometryField, polygonDataset, polygonSourceQuery, resultReceiver, internalFieldNameService.fieldNameToInternalName(), cancellationService);
            SqlServerIndexService.createSqlServerSpatialIndex(targetTable.getName(), polygonGeometryField, sqlRunner, cancellationService);
            resultReceiver.addReference(new Reference(Reference.Type.TABLE, targetTable.getName()));
        } finally {
            // The projected copies are dropped whether or not the result table is built.
            DBUtils.safeDeleteTable(tempTableNameIn, sqlRunner);
            DBUtils.safeDeleteTable(tempTableNamePolygon, sqlRunner);
        }

        // Computed from the finished table, so the extent covers only the polygons that matched at
        // least one source row.
        ExtentSqlServer newExtent = extentService.calculateExtent(
                QuerySpecification.newInstance("SELECT * FROM " + ENQUOTER.enquote(targetTable)),
                polygonGeometryField.getInternalName(),
                polygonGeometryField.getExtent().getSpatialReference(),
                polygonGeometryField.getSqlServerType(),
                cancellationService);

        // Polygon fields come first, then statistic fields, matching the column order of the
        // SELECT that builds the table; the column list below relies on this order.
        List<SqlServerField> resultFields = Stream.concat(
                polygonFields.stream()
                        .map(f -> {
                            ExtentSqlServer extent = f.getExtent();
                            // Identity comparison: only the polygon geometry field gets the new
                            // extent, and every other polygon field keeps its own.
                            if (f == polygonGeometryField) {
                                extent = newExtent;
                            }
                            return new SqlServerField.Builder(f)
                                    .withExtent(extent)
                                    .build();
                        }),
                statisticsFields.stream())
                .collect(Collectors.toList());

        // Keyed by the polygon entity's key fields, since each result row stands for one polygon.
        EntityType<SqlServerField> entityType = SharedEntityTypeUtil.generateEntityType(polygonEntityType, polygonEntityType.getKeyFieldNames(), resultFields);
        List<String> columns = resultFields.stream().map(SqlServerField::getInternalName).collect(Collectors.toList());
        SqlServerSourceTable source = new SqlServerSourceTable(targetTable, columns);
        // Takes its name from the polygon dataset and its connector id from the input dataset.
        // Source items and state combine both inputs, and the created time is the earliest of the
        // two inputs' times and now.
        SqlServerDataset resultDataset = new SqlServerDataset.Builder()
                .withName(polygonDataset.getName())
                .withConnectorId(dataset.getConnectorId())
                .withEntityTypes(Collections.singletonList(entityType))
                .withSource(source)
                .withSourceItems(Stream.concat(
                        polygonDataset.getSourceItems().stream(),
                        dataset.getSourceItems().stream())
                        .collect(Collectors.toList()))
                .withState(State.mix(Lists.newArrayList(
                        polygonDataset.getState(),
                        dataset.getState(),
                        State.STATIC)))
                .withCreated(State.earliest(Lists.newArrayList(
                        polygonDataset.getCreated(),
                        dataset.getCreated(),
                        Instant.now().toEpochMilli())))
                .build();
        resultReceiver.update(resultDataset);
    }

    /**
     * Builds one SQL batch that creates the table, makes the polygon key columns NOT NULL and adds
     * a clustered primary key, then runs it. The source may first be copied into a materialized
     * table, which is dropped even on failure.
     */
    @SuppressWarnings("PMD.CyclomaticComplexity")
    private void createAggregateTable(CatalogTable targetTable,
                                      List<SqlServerField> polygonFields,
                                      List<SqlServerField> statisticsFields,
                                      SqlServerDataset sourceDataset, EntityType<SqlServerField> sourceEntityType,
                                      QuerySpecification sourceQuery,
                                      SqlServerField geometryField,
                                      SqlServerField polygonGeometryField,
                                      SqlServerDataset polygonDataset,
                                      QuerySpecification polygonQuery,
                                      ResultReceiver resultReceiver,
                                      UnaryOperator<String> nameToInternalName,
                                      CancellationService cancellationService) {
        EntityType<SqlServerField> polygonEntity = polygonDataset.getEntityTypeForField(polygonGeometryField);
        // Stays null when no materialization is needed; the source query is then inlined as a
        // subquery.
        CatalogTable materializeTable = null;
        try {
            if (SQLMaterializeUtils.needMaterialization(sourceDataset)) {
                materializeTable = SQLMaterializeUtils.materializeSource(
                        this.sqlRunner,
                        resultReceiver,
                        sourceDataset,
                        sourceEntityType,
                        sourceQuery,
                        geometryField,
                        indexService,
                        cancellationService);
            }

            // For each polygon row t1, CROSS APPLY computes the statistics and COUNT_BIG(*) over
            // source rows t2 whose geometry intersects it. The outer filter drops polygons with a
            // count of zero. The count is not in the selected columns, so it does not reach the
            // target table. SELECT INTO creates the target table.
            String spatialAggregateSQL =
                    "SELECT * INTO ${targetTable} FROM ( " +
                            "SELECT ${polygonFields},${statFields} FROM (${polygons}) t1 CROSS APPLY (SELECT ${stats}, COUNT_BIG(*) AS ${countField} FROM ${sourceQuery} t2 " +
                            "WHERE t1.${polygonGeometryField}.STIntersects(t2.${geometryField}) = 1) stats " +
                            "WHERE stats.${countField} > 0) a;";
            // One ALTER per key field, because SQL Server needs primary key columns to be NOT NULL
            // and columns created by SELECT INTO may allow nulls.
            StringBuilder primaryKeyNonNullSQL = new StringBuilder();
            for (String key : polygonEntity.getKeyFieldNames()) {
                primaryKeyNonNullSQL.append(StringTemplate.format(
                        "ALTER TABLE ${targetTable} ALTER COLUMN ${key} INTEGER NOT NULL;")
                        .put("targetTable", ENQUOTER.enquote(targetTable))
                        .put("key", ENQUOTER.enquote(polygonDataset.getField(key).getInternalName()))
                        .build());
            }
            // The constraint name comes from a random identifier built on "PK_" plus the table
            // name.
            String primaryKeySQL =
                    "ALTER TABLE ${targetTable} ADD CONSTRAINT ${primaryKey} PRIMARY KEY CLUSTERED ( ${keys} );";

            // The three parts are joined before substitution, so each placeholder such as
            // targetTable is filled in every statement that uses it.
            final String resultSql = StringTemplate
                    .format(spatialAggregateSQL + primaryKeyNonNullSQL + primaryKeySQL)
                    .put("targetTable", ENQUOTER.enquote(targetTable))
                    .put("polygonFields", polygonFields.stream().map(field -> "t1." + ENQUOTER.enquote(field.getInternalName())).collect(Collectors.joining(",")))
                    .put("statFields", statisticsFields.stream().map(f -> "stats." + ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(",")))
                    .put("polygonGeometryField", ENQUOTER.enquote(polygonGeometryField.getInternalName()))
                    .put("polygons", polygonQuery.getTableSource())
                    .put("stats", AggregateUtils.createStatisticsSql(
                            sourceDataset,
                            statistics,
                            "t2",
                            getAggregateSourceQuery(
                                    sourceQuery.getTableSource(),
                                    "t1.${polygonGeometryField}.STIntersects(${geometryField}) = 1"),
                            nameToInternalName))
                    .put("countField", SqlServer.getValidFieldName("count_", statistics.stream().map(Statistic::getOutField).collect(Collectors.toList())))
                    .put("sourceQuery", materializeTable != null ? ENQUOTER.enquote(materializeTable) : "(" + sourceQuery.getTableSource() + ")")
                    .put("geometryField", ENQUOTER.enquote(geometryField.getInternalName()))
                    .put("primaryKey", SqlServer.generateRandomIdentifier("PK_" + targetTable.getName()))
                    .put("keys", polygonEntity.getKeyFieldNames().stream().map(key -> ENQUOTER.enquote(polygonDataset.getField(key).getInternalName())).collect(Collectors.joining(",")))
                    .build();
            // The whole batch runs in one execution, with the source and polygon query
            // specifications combined into it.
            sqlRunner.execute(QuerySpecification.newInstance(resultSql, QuerySpecification.combine(sourceQuery, polygonQuery)), cancellationService);
        } finally {
            // Dropped whether or not the batch succeeded.
            if (materializeTable != null) {
                DBUtils.safeDeleteTable(materializeTable, sqlRunner);
            }
        }
    }

    /**
     * Wraps the source as subquery s and appends the condition; for example origSource "SELECT *
     * FROM pts" with condition X yields " SELECT s.* FROM (SELECT * FROM pts) s WHERE X".
     */
    private static QuerySpecification getAggregateSourceQuery(String origSource, String intersectWhere) {
        return QuerySpecification.newInstance(" SELECT s.* FROM (" + origSource + ") s WHERE " + intersectWhere);
    }
}
