/*
 * Builds a SQL Server time-series aggregation. A recursive common table expression splits the
 * range of a date or time field into fixed-step buckets, the source rows are joined into those
 * buckets, and group-by columns and statistics are computed per bucket. The constructor checks the
 * parameters before anything else runs. execute imports the input if needed, may index the time
 * field, asks TimeIntervalService for the data's start and stop stamps, and fills string templates
 * to build the CTE and the bucket SELECT. The new dataset it passes to the result receiver has
 * that generated query as its source, not materialized rows.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.TimeInterval;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.TimeSeriesParameters;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.SqlServerIndexService;
import com.esri.insights.sqlserver.SqlServerInternalFieldNameService;
import com.esri.insights.sqlserver.TimeIntervalService;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.tools.toolutils.AggregateUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Every SQL identifier goes through IdentifierEnquoterMSSQL before it is put into a template,
 * while date literals come from Instant.toString and type names are fixed keywords.
 */
public class TimeseriesTool implements Tool {
    /**
     * Alias of the source subquery inside the bucket join; the COUNT key checks and the GROUP BY
     * references are qualified with it.
     */
    private static final String BASE_QUERY = "baseQuery";
    /**
     * QUERY_NAME names the CTE, and the OUT_ constants are both the CTE's column names and the
     * names of the output bucket and bound fields.
     */
    private static final String QUERY_NAME = "time_series";
    private static final String OUT_BUCKET = "bucket";
    private static final String OUT_LOW = "low";
    private static final String OUT_HIGH = "high";

    /**
     * Templates filled through StringTemplate's ${...} placeholders; a placeholder left unset
     * stays in the SQL text.
     */
    private static final String END_DATE = "'${time}'";
    /**
     * End of the first bucket: the start literal plus one step, where the step string supplies
     * DATEADD's datepart and number arguments.
     */
    private static final String ADD_DATE = "DATEADD( ${step}, '${time}' )";
    private static final String ADD_DATE_RECURSIVE = "DATEADD( ${step}, ${time_series}.${end_time})";
    /**
     * For TIME columns DATEADD wraps past midnight (23:00 plus two hours gives 01:00, which is
     * smaller than 23:00), so a wrapped end is clamped to the day's last millisecond instead.
     */
    private static final String ADD_DATE_RECURSIVE_TIME = " CASE WHEN  DATEADD( ${step}, ${time_series}.${end_time}) < ${time_series}.${end_time}  THEN CAST('23:59:59.999' AS TIME) " +
            " ELSE DATEADD( ${step}, ${time_series}.${end_time}) END";
    private static final String CONVERT_DATE = "'${time_stamp}'";
    private static final String INTERVAL_OUT_STAT_SQL = " ${stat} as ${outStat} ";
    /**
     * Counts a joined row unless every key column of the base query is null.
     */
    private static final String INTERVAL_OUT_COUNT_SQL = "COUNT(CASE WHEN (${keys_is_null}) THEN NULL ELSE 1 END)";
    /**
     * Trace with start day 1, a one-day step and stop day 3: the anchor gives bucket 1 [d1,d2]; d2
     * <= d3 adds [d2,d3]; d3 <= d3 adds [d3,d4]; d4 > d3 stops. The last bucket therefore contains
     * the stop stamp.
     */
    private static final String CTE = "${time_series} (${bucket}, ${start_time}, ${end_time}) AS " +
            "(SELECT   1,   CAST(${start_date} AS ${dateFormat}),   CAST(${calc_date} AS ${dateFormat}) " +
            " UNION ALL SELECT   ${time_series}.${bucket} + 1,   ${time_series}.${end_time},   ${calc_date_recursive} " +
            " FROM   ${time_series} AS ${time_series} WHERE   ${time_series}.${end_time} <= ${end_date})";
    /**
     * The join is half-open, so a row exactly on a bucket's end falls into the next bucket.
     * Because it is an inner join, buckets with no matching rows produce no output row.
     */
    private static final String INTERVAL_BUCKET_SQL =
            "SELECT " +
                    " ${time_series}.${bucket} as ${outBucket}," +
                    " CAST(${time_series}.${start_time} AS ${outputFormat}) AS ${outLow}," +
                    " CAST(${time_series}.${end_time} AS ${outputFormat}) AS ${outHigh} " +
                    " ${outGroupBy} ${outStats}" +
                    " FROM " +
                    " ${time_series} " +
                    " JOIN " +
                    "   (${fromTable}) ${baseQuery} " +
                    "   ON ${baseQuery}.${onField} >= ${time_series}.${start_time} " +
                    "   AND ${baseQuery}.${onField} < ${time_series}.${end_time}" +
                    " GROUP BY " +
                    " ${time_series}.${bucket}," +
                    " ${time_series}.${start_time}," +
                    " ${time_series}.${end_time} ${groupBy}";

    private final Dataset<? extends Field> inDataset;
    /**
     * Unwrapped once; every method reads the time field, group-by names, step and statistics from
     * it.
     */
    private final TimeSeriesParameters.Params params;
    private final TimeIntervalService timeIntervalService;
    private final SqlServerIndexService indexService;
    private final DatasetImporterSqlServer datasetImporter;


    public TimeseriesTool(Dataset<? extends Field> dataset, TimeSeriesParameters parameters,
                          TimeIntervalService timeIntervalService, SqlServerIndexService indexService,
                          DatasetImporterSqlServer datasetImporter) {
        this.inDataset = dataset;
        this.params = parameters.getParams();
        this.timeIntervalService = timeIntervalService;
        this.indexService = indexService;
        this.datasetImporter = datasetImporter;
        // Runs during construction, so bad parameters fail with IllegalArgumentException before
        // execute is ever called.
        checkParameters();
    }

    /**
     * The bucket number is INT, while low and high take the time field's type, so a DATE field
     * gives DATE bounds that match the DATE cast in the bucket SELECT.
     */
    private static List<SqlServerField> getStaticFields(SqlServerField statField) {
        List<SqlServerField> fields = new ArrayList<>();
        fields.add(new SqlServerField.Builder(OUT_BUCKET, FieldType.INT).withAlias(OUT_BUCKET).build());
        fields.add(new SqlServerField.Builder(OUT_HIGH, statField.getType()).withAlias(OUT_HIGH).build());
        fields.add(new SqlServerField.Builder(OUT_LOW, statField.getType()).withAlias(OUT_LOW).build());
        return fields;
    }

    /**
     * Copies each group-by field's alias, internal name, role and domain so the output column
     * keeps them; a name missing from the imported dataset would make getField's result fail here.
     */
    private static List<SqlServerField> getOutGroupByFields(List<String> groupByFields,
                                                            SqlServerDataset dataset) {
        return groupByFields.stream().map(name -> {
            SqlServerField f = dataset.getField(name);
            return new SqlServerField.Builder(name, f.getType())
                    .withAlias(f.getAlias())
                    .withInternalName(f.getInternalName())
                    .withRole(f.getRole())
                    .withGdbDomain(f.getGdbDomain())
                    .build();
        }).collect(Collectors.toList());
    }

    /**
     * Instant.toString yields an ISO-8601 UTC text such as 2021-03-01T00:00:00Z, which the
     * template wraps in quotes as a SQL literal.
     */
    private static String getStartDate(TimeInterval interval) {
        return new StringTemplate(CONVERT_DATE)
                .put("time_stamp", Instant.ofEpochMilli(interval.getStartStamp().getTime()).toString())
                .build();
    }

    private static String getEndDate(TimeInterval interval) {
        return new StringTemplate(END_DATE)
                .put("time", Instant.ofEpochMilli(interval.getStopStamp().getTime()).toString())
                .build();
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        // Everything after this works on the returned SqlServerDataset, not on inDataset.
        SqlServerDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver,
                toolServices.getQueryServiceProvider(), cancellationService);

        // used fields like groupby and statistics
        List<SqlServerField> usedFields = dataset.getFields().stream()
                .filter(f -> params.getGroupByFields().contains(f.getName()) ||
                        params.getField().equals(f.getName()) ||
                        params.getStatistics().stream()
                                .anyMatch(s -> f.getName().equals(s.getField())))
                .collect(Collectors.toList());

        // The source entity type is limited to the group-by, time and statistic fields and later
        // serves as the base of the output entity type.
        EntityType<SqlServerField> sourceEntityType = dataset.getEntityTypeForFields(usedFields);
        // Despite its name this is the time field named by params.getField, not a statistic field.
        SqlServerField statField = dataset.getField(params.getField());

        CatalogId catalogId = statField.getCatalogId();
        // An index is requested only when the time field has a catalog id.
        if (catalogId != null) {
            indexService.newIndex(List.of(statField), dataset, cancellationService);
        }
        List<SqlServerField> staticFields = getStaticFields(statField);
        List<SqlServerField> groupByFields = getOutGroupByFields(params.getGroupByFields(), dataset);
        // Seeded with the group-by fields and the time field; it maps statistic output names to
        // internal names for the statistics fields and the SELECT aliases.
        SqlServerInternalFieldNameService sqlServerInternalFieldNameService =
                new SqlServerInternalFieldNameService(ListUtils.merge(groupByFields, statField));

        List<SqlServerField> statisticsFields = AggregateUtils
                .createStatisticsFields(dataset, params.getStatistics(), sqlServerInternalFieldNameService)
                .collect(Collectors.toList());

        // The interval supplies the start and stop stamps and the interval type that the CTE
        // templates use.
        TimeInterval interval = timeIntervalService.queryTimeInterval(params.getTimeIntervalType(), dataset.getField(params.getField()), dataset.getQuerySpec(),
                cancellationService);

        // distinct drops a field that appears in more than one of the lists.
        List<SqlServerField> allFields =
                Stream.of(groupByFields, staticFields, statisticsFields)
                        .flatMap(Collection::stream)
                        .distinct()
                        .collect(Collectors.toList());
        // The key names are the bucket plus the group-by names, matching one output row per bucket
        // and group combination.
        EntityType<SqlServerField> entityType =
                SharedEntityTypeUtil.generateEntityType(
                        sourceEntityType,
                        Stream.concat(Stream.of(OUT_BUCKET),
                                params.getGroupByFields().stream())
                                .collect(Collectors.toList()),
                        allFields);

        // The table source is the bucket SELECT, declares carry over from the source, and the WITH
        // list ends with the time-series CTE.
        QuerySpecification resultQuerySpec = new QuerySpecification(
                getTableSource(dataset, groupByFields, staticFields, sqlServerInternalFieldNameService.fieldNameToInternalName()),
                dataset.getQuerySpec().getDeclares(),
                getTimeseriesWith(interval, dataset));

        // Columns follow the entity type's field order and use internal names.
        List<String> columns = entityType.getFields().stream()
                .map(SqlServerField::getInternalName)
                .collect(Collectors.toList());

        SqlServerSourceSql source = new SqlServerSourceSql(resultQuerySpec, columns, dataset.getSource());

        // The result keeps the imported dataset's name, connector and state, with only its entity
        // type and source replaced.
        SqlServerDataset result = new SqlServerDataset.Builder()
                .withName(dataset.getName())
                .withConnectorId(dataset.getConnectorId())
                .withEntityTypes(Collections.singletonList(entityType))
                .withState(dataset.getState())
                .withSource(source)
                .build();

        resultReceiver.update(result);
    }

    private void checkParameters() {
        // A statistic with no field passes this check; only named fields must exist in the input.
        if (!params.getStatistics().stream()
                .filter(stat -> stat.getField() != null)
                .map(Statistic::getField)
                .allMatch(inDataset::hasField)) {
            throw new IllegalArgumentException("statistics");
        }
        if (!params.getGroupByFields().stream().allMatch(inDataset::hasField)) {
            throw new IllegalArgumentException("groupBy");
        }
        Field field = inDataset.getField(params.getField());
        // The time field must exist and be a date type because it is the join column and is cast
        // inside the CTE.
        if (field == null || !field.getType().isDateType()) {
            throw new IllegalArgumentException("field");
        }

    }

    private List<String> getTimeseriesWith(TimeInterval interval,
                                           SqlServerDataset dataset) {
        // Bucket bounds are computed as DATETIME2 unless the field is TIME; DATE fields are cast
        // to DATE only in the output SELECT.
        String dateformat = "DATETIME2";
        FieldType format = dataset.getField(params.getField()).getType();
        if (format == FieldType.TIME) {
            dateformat = "TIME";
        }
        String cteSql = new StringTemplate(CTE)
                .put("time_series", IdentifierEnquoterMSSQL.ENQUOTER.enquote(QUERY_NAME))
                .put("bucket", IdentifierEnquoterMSSQL.ENQUOTER.enquote(OUT_BUCKET))
                .put("start_time", IdentifierEnquoterMSSQL.ENQUOTER.enquote(OUT_LOW))
                .put("end_time", IdentifierEnquoterMSSQL.ENQUOTER.enquote(OUT_HIGH))
                .put("start_date", getStartDate(interval))
                .put("end_date", getEndDate(interval))
                .put("calc_date", getCalcDate(interval, params.getStep()))
                .put("calc_date_recursive", getCalcDateRecursive(interval, format, params.getStep()))
                .put("dateFormat", dateformat)
                .build();
        // The CTE is appended to the list returned by getWiths and that same list is returned, so
        // earlier WITH entries stay ahead of it.
        List<String> with = dataset.getQuerySpec().getWiths();
        with.add(cteSql);
        return with;
    }

    private String getTableSource(SqlServerDataset dataset,
                                  List<SqlServerField> groupByFields,
                                  List<SqlServerField> staticFields,
                                  UnaryOperator<String> nameToInternalName) {
        SqlServerField statField = dataset.getField(params.getField());
        SqlServerField outBucketField = getStaticField(OUT_BUCKET, staticFields);
        SqlServerField outLowField = getStaticField(OUT_LOW, staticFields);
        SqlServerField outHighField = getStaticField(OUT_HIGH, staticFields);

        // A correlated filter restricting the source, aliased b, to the current CTE bucket; it is
        // wrapped as a QuerySpecification and passed to AggregateUtils with each non-count
        // statistic.
        String outStatsSourceQuery = new StringTemplate("SELECT * FROM (" +
                dataset.getQuerySpec().getTableSource() +
                ") b " +
                "WHERE  b.${onField} >= ${time_series}.${start_time} " +
                "AND b.${onField} < ${time_series}.${end_time} "
        )
                .put("time_series", IdentifierEnquoterMSSQL.ENQUOTER.enquote(QUERY_NAME))
                .put("start_time", IdentifierEnquoterMSSQL.ENQUOTER.enquote(OUT_LOW))
                .put("end_time", IdentifierEnquoterMSSQL.ENQUOTER.enquote(OUT_HIGH))
                .put("onField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(statField.getInternalName()))
                .build();

        // The output cast follows the field type: TIME, DATE, or DATETIME2 for other date types.
        String outformat = "";
        FieldType format = dataset.getField(params.getField()).getType();
        if (format == FieldType.TIME) {
            outformat = "TIME";
        } else if (format == FieldType.DATE) {
            outformat = "DATE";
        } else {
            outformat = "DATETIME2";
        }
        //timeseries query
        return new StringTemplate(INTERVAL_BUCKET_SQL)
                .put("time_series", IdentifierEnquoterMSSQL.ENQUOTER.enquote(QUERY_NAME))
                .put("bucket", IdentifierEnquoterMSSQL.ENQUOTER.enquote(OUT_BUCKET))
                .put("outBucket", IdentifierEnquoterMSSQL.ENQUOTER.enquote(outBucketField.getInternalName()))
                .put("start_time", IdentifierEnquoterMSSQL.ENQUOTER.enquote(OUT_LOW))
                .put("outLow", IdentifierEnquoterMSSQL.ENQUOTER.enquote(outLowField.getInternalName()))
                .put("end_time", IdentifierEnquoterMSSQL.ENQUOTER.enquote(OUT_HIGH))
                .put("outHigh", IdentifierEnquoterMSSQL.ENQUOTER.enquote(outHighField.getInternalName()))
                .put("outGroupBy", getOutGroupBy(groupByFields))
                .put("outStats", getOutStatistics(dataset, params.getGroupByFields(), QuerySpecification.newInstance(outStatsSourceQuery), nameToInternalName))
                .put("fromTable", dataset.getQuerySpec().getTableSource())
                .put("baseQuery", IdentifierEnquoterMSSQL.ENQUOTER.enquote(BASE_QUERY))
                .put("onField", IdentifierEnquoterMSSQL.ENQUOTER.enquote(statField.getInternalName()))
                .put("groupBy", getRefGroupByFieldNames(groupByFields))
                .put("outputFormat", outformat)
                .build();
    }

    private String getOutStatistics(SqlServerDataset dataset,
                                    List<String> groupBy,
                                    QuerySpecification sourceQuery,
                                    UnaryOperator<String> nameToInternalName) {
        List<String> outStats = new ArrayList<>();
        // Statistics are emitted in parameter order, which sets their column order in the SELECT.
        for (Statistic s : params.getStatistics()) {
            String stat;
            if (s.getType() == StatisticType.COUNT) {
                // The key fields come from the entity type that owns the time field, qualified
                // with the base query alias.
                EntityType<SqlServerField> entity = dataset.getEntityTypeForField(dataset.getField(params.getField()));
                stat = new StringTemplate(INTERVAL_OUT_COUNT_SQL)
                        .put("keys_is_null", entity.getKeyFieldNames().stream()
                                .map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(new CatalogTable(BASE_QUERY, dataset.getField(f).getInternalName())) + " IS NULL ")
                                .collect(Collectors.joining(" AND "))).build();
            } else {
                stat = AggregateUtils.getAggregateFunctionWithTable(dataset, s, BASE_QUERY, groupBy, sourceQuery);
            }
            outStats.add(
                    new StringTemplate(INTERVAL_OUT_STAT_SQL)
                            .put("stat", stat)
                            .put("outStat", IdentifierEnquoterMSSQL.ENQUOTER.enquote(nameToInternalName.apply(s.getOutField())))
                            .build());
        }
        // The leading comma lets the list follow the bucket, bound and group-by columns directly;
        // with no statistics nothing is added.
        return !outStats.isEmpty() ? ", " + outStats.stream().collect(Collectors.joining(", ")) : "";
    }

    /**
     * Two fields give a leading comma followed by both quoted names joined with commas; these
     * names are unqualified, unlike those in GROUP BY.
     */
    private static String getOutGroupBy(List<SqlServerField> groupByFields) {
        if (!groupByFields.isEmpty()) {
            return groupByFields.stream()
                    .map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName()))
                    .collect(Collectors.joining(",", ",", ""));
        }
        return "";
    }

    /**
     * Matches on internal name and throws IllegalStateException when no static field has it.
     */
    SqlServerField getStaticField(String name, List<SqlServerField> staticFields) {
        return staticFields.stream().filter(f -> name.equals(f.getInternalName()))
                .findFirst().orElseThrow(() -> new IllegalStateException("no statistic field " + name));
    }

    /**
     * Qualifies each group-by column with the base query alias and prefixes a comma so it follows
     * the bucket bounds in GROUP BY; empty when there are no group-by fields.
     */
    private static String getRefGroupByFieldNames(List<SqlServerField> groupByFields) {
        return !groupByFields.isEmpty() ? ", " + groupByFields.stream().map(f -> IdentifierEnquoterMSSQL.ENQUOTER.enquote(BASE_QUERY) + "."
                + IdentifierEnquoterMSSQL.ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(", "))
                : "";
    }

    /**
     * The anchor end is the start stamp plus one step, as an ISO literal inside DATEADD.
     */
    private static String getCalcDate(TimeInterval interval, Integer step) {
        return new StringTemplate(ADD_DATE)
                .put("step", TimeIntervalService.getStep(interval.getTimeIntervalType(), step))
                .put("time", Instant.ofEpochMilli(interval.getStartStamp().getTime()).toString())
                .build();
    }

    /**
     * TIME fields get the midnight-clamping template; every other type uses the plain DATEADD on
     * the previous bucket's end.
     */
    private static String getCalcDateRecursive(TimeInterval interval, FieldType format, Integer step) {
        return new StringTemplate(format == FieldType.TIME ? ADD_DATE_RECURSIVE_TIME : ADD_DATE_RECURSIVE)
                .put("step", TimeIntervalService.getStep(interval.getTimeIntervalType(), step))
                .put("time_series", IdentifierEnquoterMSSQL.ENQUOTER.enquote(QUERY_NAME))
                .put("end_time", IdentifierEnquoterMSSQL.ENQUOTER.enquote(OUT_HIGH))
                .build();
    }
}
