/*
 * Summarizes one dataset inside the polygons of another and returns a new dataset that holds the
 * polygon rows plus one column per statistic. `execute` first converts both inputs to PostgreSQL
 * datasets, importing through `DatasetImporterPostgres` when the target connector does not own
 * them. It then builds a stats table keyed by the polygon key fields using a lateral
 * `ST_Intersects` subquery. Finally it joins that table back to the polygon query, recalculates
 * the geometry extent over the join, and hands the result to the `ResultReceiver`. The stats table
 * is registered as a reference on the receiver before its SQL runs.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.analysis.JoinParameters;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.connectors.postgresql.InternalFieldNameService;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.OGCFunctions;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.PostgresConnector;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceJoin;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceTable;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.AggregateUtils;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.jdbc.SourceDatabase;
import com.esri.insights.sde.ExtentSde;
import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import static com.esri.insights.api.utils.StringTemplate.format;
import static com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres.ENQUOTER;
import static com.esri.insights.connectors.postgresql.base.PGUtils.getValidFieldName;

/**
 * Holds the two input datasets with their geometry field names and the statistics, plus the
 * services used to import data, run SQL and compute extents; all are fixed at construction and
 * read by `execute`.
 */
public class SpatialAggregateTool implements Tool {
    private final Dataset<? extends Field> inDataset;
    private final String inGeometryField;
    private final Dataset<? extends Field> inPolygonDataset;
    private final String inPolygonGeometryField;
    private final List<Statistic> statistics;
    private final SQLRunner sqlRunner;
    private final ExtentService extentService;
    private final PostgresConnector targetConnector;
    private final DatasetImporterPostgres datasetImporter;

    public SpatialAggregateTool(PostgresConnector targetConnector,
                                Dataset<? extends Field> inDataset,
                                String inGeometryField,
                                Dataset<? extends Field> inPolygonDataset,
                                String inPolygonGeometryField,
                                List<Statistic> statistics,
                                SQLRunner sqlRunner,
                                ExtentService extentService,
                                DatasetImporterPostgres datasetImporter) {
        this.targetConnector = targetConnector;
        this.inDataset = inDataset;
        this.sqlRunner = sqlRunner;
        this.inGeometryField = inGeometryField;
        this.inPolygonDataset = inPolygonDataset;
        this.inPolygonGeometryField = inPolygonGeometryField;
        this.statistics = ListUtils.newList(statistics);
        this.extentService = extentService;
        this.datasetImporter = datasetImporter;
    }

    /**
     * Builds the SQL and its matching join description, so the returned `PostgresSourceJoin`
     * describes the same inner join on equal key columns that the SQL text performs. For keys [id]
     * and stats [sum_pop], the SQL has the form `SELECT p.*,sum_pop FROM (polygons) p JOIN stats s
     * USING (id)`, with every identifier enquoted.
     */
    private static PostgresSourceJoin generateResultQuery(final String polygonSourceQuery,
                                                          SourceDatabase<PostgresQuerySpec> polygonSource,
                                                          Collection<PostgresField> statisticsFields,
                                                          Collection<PostgresField> polygonKeyFields,
                                                          final CatalogTable statsTable) {
        // The leading comma is added only when statistics fields exist, so with none the select
        // list is just `p.*`.
        final String query = format("SELECT p.*${statFields} FROM (${polygonSourceQuery}) p JOIN ${statsTable} s USING (${polygonKeyFields})")
                .put("polygonSourceQuery", polygonSourceQuery)
                .put("polygonKeyFields", polygonKeyFields.stream().map(f -> ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(",")))
                .put("statsTable", ENQUOTER.enquote(statsTable))
                .put("statFields", statisticsFields.isEmpty() ? "" : "," + statisticsFields.stream().map(f -> ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(",")))
                .build();
        return new PostgresSourceJoin(
                new PostgresQuerySpec(query),
                polygonSource,
                new PostgresSourceTable(
                        statsTable,
                        statisticsFields.stream().map(PostgresField::getInternalName).collect(Collectors.toList())),
                JoinParameters.JoinType.INNER,
                polygonKeyFields.stream().map(f ->
                        new JoinParameters.JoinCondition(f.getInternalName(), f.getInternalName(), JoinParameters.JoinOperator.EQUALS)).collect(Collectors.toList()),
                Collections.emptyMap()
        );
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        // Summarize
        final PostgresDataset dataset = getSummarizeFromDataset(resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
        // Field lookups are by the names given at construction, so those names must exist in the
        // resolved datasets.
        final PostgresField geometryField = dataset.getField(inGeometryField);
        // Without a COUNT statistic, only the geometry field and fields named by statistics go
        // into the source query; for SUM(pop) that is [geom, pop]. With any COUNT statistic, every
        // field of the dataset is kept.
        final List<PostgresField> usedFields = statistics
                .stream()
                .noneMatch(s -> s.getType() == StatisticType.COUNT) ?
                dataset.getFields().stream().filter(f -> f == geometryField || statistics.stream().anyMatch(s -> f.getName().equals(s.getField()))).collect(Collectors.toList()) :
                dataset.getFields();
        final EntityType<PostgresField> sourceEntityType = dataset.getEntityTypeForFields(usedFields);
        // This query is the row source that the stats SQL counts and aggregates over.
        final String sourceQuery = dataset.getQuery(sourceEntityType, usedFields);
        // Summarize Within
        final PostgresDataset polygonDataset = getSummarizeWithinDataset(resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
        final PostgresField polygonGeometryField = polygonDataset.getField(inPolygonGeometryField);
        final EntityType<PostgresField> polygonEntityType = polygonDataset.getEntityTypeForField(polygonGeometryField);
        final List<PostgresField> polygonFields = polygonDataset.getRelatedFields(polygonEntityType);
        // The polygon query feeds the stats table, the final join and the extent calculation.
        final String polygonSourceQuery = polygonDataset.getQuery(polygonEntityType, polygonFields);
        // Create Intermediate Table with Polygon keys and statistics cols
        final InternalFieldNameService internalFieldNameService = new InternalFieldNameService(ListUtils.merge(polygonFields, geometryField));
        final List<PostgresField> statisticsFields = AggregateUtils.createStatisticsFields(dataset, statistics, internalFieldNameService).collect(Collectors.toList());
        // The polygon key fields are what link each stats row back to its polygon in the final
        // join.
        final List<PostgresField> polygonKeyFields = polygonEntityType.getKeyFields(polygonDataset.getFields());
        final CatalogTable statsTable = createTableWithPolygonKeysAndStats(
                resultReceiver,
                polygonKeyFields,
                statisticsFields,
                dataset,
                sourceQuery,
                geometryField,
                polygonSourceQuery,
                polygonGeometryField,
                internalFieldNameService.fieldNameToInternalName(),
                cancellationService);
        // Join and calculate new extent
        final PostgresSourceJoin joinSource = generateResultQuery(polygonSourceQuery, polygonDataset.getSource(), statisticsFields, polygonKeyFields, statsTable);
        // The extent is computed over the joined query, so it covers only polygons that kept a
        // stats row, meaning those with at least one intersecting source row.
        final ExtentSde newExtent = extentService.calculateExtent(joinSource.getQuerySpec(ENQUOTER).getTableSource(),
                polygonGeometryField.getInternalName(),
                polygonGeometryField.getExtent().getSpatialReference(),
                polygonGeometryField.getSpatialType(),
                polygonGeometryField.getGeometryType(),
                cancellationService);
        // Result columns are the polygon fields, with only the polygon geometry field taking the
        // new extent, followed by the statistics fields.
        final List<PostgresField> resultFields = Stream.concat(
                polygonFields.stream().map(f -> {
                    ExtentSde extent = f.getExtent();
                    if (f == polygonGeometryField) {
                        extent = newExtent;
                    }
                    return new PostgresField.Builder(f)
                            .withExtent(extent)
                            .build();
                }),
                statisticsFields.stream()
        ).collect(Collectors.toList());
        // The result entity type keeps the polygon entity type's key field names, matching the
        // join keys used above.
        final EntityType<PostgresField> entityType = SharedEntityTypeUtil.generateEntityType(polygonEntityType, polygonEntityType.getKeyFieldNames(), resultFields);
        // The result is named after the polygon dataset and carries source items from both inputs.
        // Its state mixes both input states with STATIC, and its creation time is the earliest of
        // the two inputs and now.
        final PostgresDataset resultDataset = new PostgresDataset.Builder()
                .withName(polygonDataset.getName())
                .withConnectorId(dataset.getConnectorId())
                .withEntityTypes(Collections.singletonList(entityType))
                .withSource(joinSource)
                .withSourceItems(Stream.concat(polygonDataset.getSourceItems().stream(), dataset.getSourceItems().stream()).collect(Collectors.toList()))
                .withState(State.mix(Lists.newArrayList(polygonDataset.getState(), dataset.getState(), State.STATIC)))
                .withCreated(State.earliest(Lists.newArrayList(polygonDataset.getCreated(), dataset.getCreated(), Instant.now().toEpochMilli())))
                .build();
        resultReceiver.update(resultDataset);
    }

    /**
     * Resolves the dataset being summarized, keeping only the fields named by statistics.
     * Statistics without a field are filtered out because their field name is null. The polygon
     * geometry field's extent is passed along as the other extent.
     */
    private PostgresDataset getSummarizeFromDataset(ResultReceiver receiver, QueryServiceProvider queryServiceProvider, CancellationService cancellationService) {
        return toNativeDataset(inDataset,
                inGeometryField,
                statistics.stream().map(Statistic::getField).filter(Objects::nonNull).collect(Collectors.toList()),
                inPolygonDataset,
                inPolygonGeometryField,
                receiver,
                queryServiceProvider,
                cancellationService);
    }

    /**
     * Resolves the polygon dataset with a null include list, so every related field is kept. The
     * source geometry extent is passed as the other extent.
     */
    private PostgresDataset getSummarizeWithinDataset(ResultReceiver receiver, QueryServiceProvider queryServiceProvider, CancellationService cancellationService) {
        return toNativeDataset(inPolygonDataset,
                inPolygonGeometryField,
                null,
                inDataset,
                inGeometryField,
                receiver,
                queryServiceProvider,
                cancellationService
        );
    }

    /**
     * Returns the dataset unchanged when the target connector owns it. Otherwise it chooses output
     * field names and imports it, passing the other dataset's geometry extent as a map geometry to
     * the importer.
     */
    private PostgresDataset toNativeDataset(Dataset<? extends Field> dataset, String geometryField, @Nullable List<String> includeFields, Dataset<? extends Field> otherDataset, String otherGeometryField, ResultReceiver receiver, QueryServiceProvider queryServiceProvider, CancellationService cancellationService) {
        if (targetConnector.owns(dataset)) {
            return (PostgresDataset) dataset;
        } else {
            // Unchecked cast needed to call the entity-type methods with a concrete `Field` type.
            final Dataset<Field> ds = (Dataset<Field>) dataset;
            final Field geomField = dataset.getField(geometryField);
            final EntityType<Field> sourceEntityType = ds.getEntityTypeForField(geomField);
            final List<Field> relatedFields = ds.getRelatedFields(sourceEntityType);
            final List<String> outFields;
            // With an include list, the kept fields are the geometry field, the entity type's key
            // fields and fields whose names are listed. The key set is recomputed for each field
            // tested.
            if (includeFields != null) {
                outFields = relatedFields
                        .stream()
                        .filter(f ->
                                f == geomField ||
                                sourceEntityType.getKeyFields(ds.getFields()).contains(f) ||
                                includeFields.stream().anyMatch(i -> i.equals(f.getName()))
                        )
                        .map(Field::getName)
                        .collect(Collectors.toList());
            } else {
                outFields = relatedFields
                        .stream()
                        .map(Field::getName)
                        .collect(Collectors.toList());
            }
            // The other geometry field is cast to `GeometryField`, so it must be a geometry field
            // for `getExtent` to be reached.
            return datasetImporter.importIfNotOwned(
                    dataset,
                    outFields,
                    ((GeometryField) otherDataset.getField(otherGeometryField)).getExtent().asMapGeometry(),
                    receiver,
                    queryServiceProvider,
                    null,
                    cancellationService
            );
        }
    }

    /**
     * Creates a randomly named table holding, for each polygon with at least one intersecting
     * source row, the polygon key values, the statistics columns and an index on the keys. The
     * table is built from one SQL batch run after any SDE spatial references have been loaded.
     */
    private CatalogTable createTableWithPolygonKeysAndStats(ResultReceiver resultReceiver,
                                                            List<PostgresField> polygonKeyFields,
                                                            List<PostgresField> statisticsFields,
                                                            PostgresDataset sourceDataset,
                                                            String sourceQuery,
                                                            PostgresField geometryField,
                                                            String polygonSourceQuery,
                                                            PostgresField polygonGeometryField,
                                                            UnaryOperator<String> nameToInternalName,
                                                            CancellationService cancellationService) {
        final CatalogTable targetTable = PGUtils.generateRandomTable(sqlRunner, "spatial_aggregate_");
        cancellationService.throwIfCancelled();
        // The table is registered with the receiver as soon as its name exists and before any SQL
        // creates it.
        resultReceiver.addReference(new Reference(Reference.Type.TABLE, targetTable.getName()));
        // Create spatial analysis query in a way optimized to leverage indexes
        final OGCFunctions ogcFunctions = PGUtils.getOGCFunctionsFromGeoFields(geometryField, polygonGeometryField);
        final StringBuilder sql = new StringBuilder();
        // When the two geometry fields have different SDE SRIDs, source rows are copied into a
        // temporary table with the geometry transformed to the polygon SRID. The transformed
        // column keeps the original column name and gets a GIST index. In PostgreSQL, ON COMMIT
        // DROP removes the temporary table at the end of the transaction.
        if (polygonGeometryField.getExtent().getSpatialReference().getSdesrid() != geometryField.getExtent().getSpatialReference().getSdesrid()) {
            sql.append(
                    format("CREATE TEMPORARY TABLE temptable ON COMMIT DROP AS SELECT ${statFields}${transformExpression} ${geometryField} FROM (${sourceQuery}) t;" +
                            "CREATE INDEX ON temptable USING GIST(${geometryField});")
                            .put("statFields", getStatsFieldNamesSql(sourceDataset))
                            .put("transformExpression", ogcFunctions.ST_Transform(ENQUOTER.enquote(geometryField.getInternalName()), polygonGeometryField.getExtent().getSpatialReference().getSdesrid()))
                            .put("geometryField", ENQUOTER.enquote(geometryField.getInternalName()))
                            .put("sourceQuery", sourceQuery)
                            .build());
            // Later SQL reads from the transformed copy, so the intersection compares geometries
            // in the same SRID.
            sourceQuery = "SELECT * FROM temptable";
        }
        // The count column name is chosen against the internal names of the statistic source
        // fields so it cannot collide with them.
        final String internalCount = getValidFieldName("internalCount", getStatsFieldsInternalNames(sourceDataset));
        // CROSS JOIN LATERAL runs the count and the statistics once per polygon row, over source
        // rows that intersect it. The outer filter on a count above zero drops empty polygons;
        // with 3 polygons where one holds no points, the table gets 2 rows. When there are no
        // statistics, a single space replaces each stats placeholder.
        sql.append(format("CREATE TABLE ${targetTable} AS SELECT ${polygonKeyFieldsAliased}${statFields} FROM (${polygons}) t1 CROSS JOIN LATERAL (SELECT COUNT(*) AS ${internalCount}${stats} FROM (${sourceQuery}) t2 WHERE ${st_intersect}) stats WHERE stats.${internalCount} > 0;" +
                "CREATE INDEX ON ${targetTable} (${polygonKeyFields})")
                .put("targetTable", ENQUOTER.enquote(targetTable))
                .put("polygonKeyFieldsAliased", polygonKeyFields.stream().map(k -> "t1." + ENQUOTER.enquote(k.getInternalName())).collect(Collectors.joining(",")))
                .put("polygonKeyFields", polygonKeyFields.stream().map(k -> ENQUOTER.enquote(k.getInternalName())).collect(Collectors.joining(",")))
                .put("stats", !statistics.isEmpty() ? ", " + AggregateUtils.createStatisticsSql(sourceDataset, statistics, nameToInternalName) : " ")
                .put("polygons", polygonSourceQuery)
                .put("sourceQuery", sourceQuery)
                .put("polygonGeometryField", ENQUOTER.enquote(polygonGeometryField.getInternalName()))
                .put("statFields", !statisticsFields.isEmpty() ? ", " + statisticsFields.stream().map(f -> "stats." + ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(",")) : " ")
                .put("st_intersect", ogcFunctions.ST_Intersects("t1." + ENQUOTER.enquote(polygonGeometryField.getInternalName()), "t2." + ENQUOTER.enquote(geometryField.getInternalName())))
                .put("internalCount", ENQUOTER.enquote(internalCount))
                .build()
        );
        // Both spatial references are loaded before the main batch runs.
        forceLoadSpatialReference(geometryField, cancellationService);
        forceLoadSpatialReference(polygonGeometryField, cancellationService);
        sqlRunner.execute(sql.toString(), cancellationService);
        return targetTable;
    }

    /**
     * Acts only on fields whose spatial type is SDE; other spatial types issue no SQL.
     */
    private void forceLoadSpatialReference(PostgresField targetGeometryField, CancellationService cancellationService) {
        if (SpatialType.SDE == targetGeometryField.getSpatialType()) {
            try {
                // Touches the SDE spatial reference with a dummy point before the main query; failures are ignored
                sqlRunner.execute(String.format("SELECT SDE.ST_POINT(0, 0, %s)", targetGeometryField.getExtent().getSpatialReference().getSdesrid()), cancellationService);
            } catch (final Exception ignored) {

            }
        }
    }

    /**
     * Collects the internal names of fields referenced by statistics. Statistics without a field
     * are skipped, and a field used by several statistics appears once.
     */
    private HashSet<String> getStatsFieldsInternalNames(PostgresDataset dataset) {
        final HashSet<String> uniqueFields = new HashSet<>();
        for (final Statistic statistic : statistics) {
            if (statistic.getField() != null) {
                uniqueFields.add(dataset.getField(statistic.getField()).getInternalName());
            }
        }
        return uniqueFields;
    }

    /**
     * Produces a comma-joined list of enquoted stat source columns with a trailing comma, for
     * example `pop,area,`, so it can sit directly before the transform expression. With no fields
     * it yields an empty string. The column order follows `HashSet` iteration and is not fixed.
     */
    private String getStatsFieldNamesSql(PostgresDataset dataset) {
        final StringJoiner joiner = new StringJoiner(",", "", ",");
        joiner.setEmptyValue("");
        final Collection<String> uniqueFields = getStatsFieldsInternalNames(dataset);
        for (final String uniqueFieldName : uniqueFields) {
            joiner.add(ENQUOTER.enquote(uniqueFieldName));
        }
        return joiner.toString();
    }

}
