/*
 * Turns a dataset into a time series by splitting the range of one date, time or timestamp field
 * into equal-width buckets and aggregating the rows in each bucket, optionally per group-by value.
 * execute imports the input if needed and works out the output fields. It indexes the time field
 * and asks the time interval service for the start, stop and step of the series. It then fills the
 * bucket SQL template with those values and with the statistic expressions from getOutStatistics.
 * The query is not run here; it becomes the source of a new dataset handed to the result receiver,
 * keyed by bucket and group-by fields.
 */
package com.esri.insights.connectors.postgresql.base.tools;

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
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.InternalFieldNameService;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.PostgresIndexService;
import com.esri.insights.connectors.postgresql.base.TimeIntervalService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.AggregateUtils;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.GroupByFieldSquasher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TimeseriesTool implements Tool {

    /**
     * Upper bound of a bucket: its lower bound plus one step, for example plus '1 day'.
     */
    static final String INTERVAL_HIGH_SQL = "a.interval${toTime} + '${step} ${intervalType}'";
    /**
     * Upper bound for TIME fields. Adding an interval to a Postgres time wraps past midnight, so a
     * bucket starting at 23:00 with a 2 hour step would end at 01:00, below its own start, and
     * match no rows. The case clamps such a bound to 23:59:59.999.
     */
    static final String INTERVAL_HIGH_SQL_TIME = " case when (a.interval${toTime} + '${step} ${intervalType}') < a.interval${toTime}  then ('23:59:59.999') else (a.interval${toTime} + " +
        "'${step} ${intervalType}') end ";
    /**
     * Generates one row per step from start to end and numbers the rows with row_number to get the
     * bucket id. It joins each source row whose value lies in the half-open range [low, high), so
     * a value equal to high lands in the next bucket, and buckets with no matching row drop out of
     * the inner join. Rows are grouped per bucket and group-by value and ordered by bucket id.
     * ${toTime} casts to time and ${toDate} casts the output bounds back to date; each is empty
     * unless the field has that type.
     */
    static final String INTERVAL_BUCKET_SQL = "WITH t AS (SELECT Row_number() OVER()::int AS id, a.interval${toTime} AS low, ${invervalOutHigh} AS high FROM (SELECT " +
        "Generate_series(${startDate},${endDate},'${step} ${intervalType}') AS interval ) a) SELECT t.id as ${outBucket}, t.low${toDate} AS ${outLow}, t.high${toDate} AS ${outHigh}${outGroupBy}" +
        "${outStats} FROM t JOIN (${sourceQuery}) a ON a.${onField}${toTime} >= t.low AND a.${onField}${toTime} < t.high GROUP BY t.id,t.low,t.high${groupBy} ORDER BY 1";

    private static final String OUT_BUCKET = "bucket";
    private static final String OUT_LOW = "low";
    private static final String OUT_HIGH = "high";
    private static final String INTERVAL_OUT_STAT_SQL = "${stat}${outStat}";
    /**
     * Counts joined rows whose key fields are not all null; COUNT skips the NULL branch of the
     * case.
     */
    private static final String INTERVAL_OUT_COUNT_SQL = "COUNT(CASE WHEN (${keys_is_null}) THEN NULL ELSE 1 END)";
    private final Dataset<? extends Field> inDataset;
    private final TimeSeriesParameters.Params parameters;
    private final TimeIntervalService timeIntervalService;
    private final DatasetImporterPostgres datasetImporter;
    private final PostgresIndexService indexService;

    public TimeseriesTool(Dataset<? extends Field> inDataset, TimeSeriesParameters parameters, TimeIntervalService timeIntervalService,
                          DatasetImporterPostgres datasetImporter, PostgresIndexService indexService) {
        this.inDataset = inDataset;
        this.parameters = parameters.getParams();
        this.timeIntervalService = timeIntervalService;
        this.datasetImporter = datasetImporter;
        this.indexService = indexService;
    }

    /**
     * The high and low fields take the time field's type, so the bounds come out as the same kind
     * of value as the bucketed data. Internal names come from the shared service, which execute
     * seeds with the group-by and time fields.
     */
    static List<PostgresField> getStaticFields(PostgresField statField, InternalFieldNameService internalFieldNameService) {

        List<PostgresField> fields = new ArrayList<>();
        fields.add(new PostgresField.Builder(OUT_BUCKET, FieldType.INT).withInternalName(internalFieldNameService.generateInternalName(OUT_BUCKET)).build());
        fields.add(new PostgresField.Builder(OUT_HIGH, statField.getType()).withInternalName(internalFieldNameService.generateInternalName(OUT_HIGH))
            .build());
        fields.add(new PostgresField.Builder(OUT_LOW, statField.getType()).withInternalName(internalFieldNameService.generateInternalName(OUT_LOW))
            .build());
        return fields;
    }

    /**
     * Copies each group-by field's type, internal name, role and domain, so the output columns
     * keep the source's internal names.
     */
    private static List<PostgresField> getOutGroupByFields(List<String> groupByFields, PostgresDataset dataset) {
        return groupByFields.stream().map(name -> {
            PostgresField f = dataset.getField(name);
            return new PostgresField.Builder(name, f.getType()).
                withInternalName(f.getInternalName()).
                withRole(f.getRole()).
                withGdbDomain(f.getGdbDomain()).
                build();
        }).collect(Collectors.toList());
    }

    /**
     * Looks a field up by display name. execute only asks for the three names that getStaticFields
     * creates, so the exception signals that the two have drifted apart.
     */
    private static PostgresField getStaticField(String name, Collection<PostgresField> staticFields) {
        return staticFields.stream().filter(f -> name.equals(f.getName())).findFirst().orElseThrow(() -> new IllegalStateException("no statistic field " +
            "" + name));
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        PostgresDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

        // Only fields that feed the analysis (group-by fields, the time field and statistic
        // inputs) decide the source entity type used later for the output keys.
        List<PostgresField> usedFields = dataset.getFields().stream().filter(f -> {
            return parameters.getGroupByFields().contains(f.getName()) ||
                parameters.getField().equals(f.getName()) ||
                parameters.getStatistics().stream().anyMatch(s -> f.getName().equals(s.getField()));
        }).collect(Collectors.toList());

        EntityType<PostgresField> sourceEntityType = dataset.getEntityTypeForFields(usedFields);

        // The full table source is joined, not a query trimmed to the used fields.
        String sourceQuery = dataset.getQuerySpec().getTableSource();
        List<String> groupBy = parameters.getGroupByFields();
        List<PostgresField> groupByFields = getOutGroupByFields(groupBy, dataset);
        PostgresField statField = dataset.getField(parameters.getField());
        InternalFieldNameService internalFieldNameService = new InternalFieldNameService(ListUtils.merge(groupByFields, statField));

        List<PostgresField> staticFields = getStaticFields(statField, internalFieldNameService);
        List<PostgresField> statisticsFields = AggregateUtils.createStatisticsFields(dataset, parameters.getStatistics(), internalFieldNameService)
            .collect(Collectors.toList());

        PostgresField outBucketField = getStaticField(OUT_BUCKET, staticFields);
        PostgresField outLowField = getStaticField(OUT_LOW, staticFields);
        PostgresField outHighField = getStaticField(OUT_HIGH, staticFields);

        // The index on the time field is created before the interval query and the bucket join run
        // against that field.
        indexService.createExpressionIndex(statField, cancellationService);
        TimeInterval interval = timeIntervalService.queryTimeInterval(parameters.getTimeIntervalType(),
            statField, sourceQuery, cancellationService, parameters.getStep());

        final String convert2Time;
        final String convert2Date;

        // The casts apply only to TIME and DATE fields; timestamps are compared and returned
        // unchanged.
        if (statField.getType() == FieldType.TIME) {
            convert2Time = "::time";
        } else {
            convert2Time = "";
        }

        if (statField.getType() == FieldType.DATE) {
            convert2Date = "::date";
        } else {
            convert2Date = "";
        }
        // The squasher renders the group-by columns both for the select list and, with alias "a",
        // for the GROUP BY clause.
        GroupByFieldSquasher squasher = new GroupByFieldSquasher(groupByFields);

        // The leading comma before the group-by and statistic lists is added only when they are
        // non-empty, so SELECT and GROUP BY stay valid when either list is absent.
        String sql = new StringTemplate(INTERVAL_BUCKET_SQL).
            put("outStats", getOutStatistics(dataset, internalFieldNameService.fieldNameToInternalName())).
            put("toTime", convert2Time).
            put("toDate", convert2Date).
            put("outGroupBy", groupBy.isEmpty() ? "" : "," + squasher.getSelectListSql()).
            put("startDate", interval.getStartDate()).
            put("endDate", interval.getStopDate()).
            put("step", interval.getStep()).
            put("intervalType", interval.getTimeIntervalTypeAsString()).
            put("sourceQuery", sourceQuery).
            put("onField", IdentifierEnquoterPostgres.ENQUOTER.enquote(statField.getInternalName())).
            put("outBucket", IdentifierEnquoterPostgres.ENQUOTER.enquote(outBucketField.getInternalName())).
            put("outLow", IdentifierEnquoterPostgres.ENQUOTER.enquote(outLowField.getInternalName())).
            put("outHigh", IdentifierEnquoterPostgres.ENQUOTER.enquote(outHighField.getInternalName())).
            put("groupBy", groupBy.isEmpty() ? "" : "," + squasher.getGroupByClauseSql("a")).
            put("invervalOutHigh", statField.getType() == FieldType.TIME ? INTERVAL_HIGH_SQL_TIME : INTERVAL_HIGH_SQL).
            build();

        // distinct drops a field that appears in more than one of the three lists.
        List<PostgresField> allFields = Stream.of(groupByFields, staticFields, statisticsFields).
            flatMap(Collection::stream).distinct().collect(Collectors.toList());

        // Keys are the bucket plus the group-by names, so each output row is one bucket for one
        // group-by combination.
        EntityType<PostgresField> entityType = SharedEntityTypeUtil.generateEntityType(sourceEntityType,
            Stream.concat(Stream.of(OUT_BUCKET), parameters.getGroupByFields().stream()).collect(Collectors.toList()), allFields);

        // Query column order follows the entity type's field order, using internal names.
        List<String> columns = entityType.getFields().stream().map(PostgresField::getInternalName).collect(Collectors.toList());

        PostgresSourceSql source = new PostgresSourceSql(new PostgresQuerySpec(sql), columns, dataset.getSource());

        // The result keeps the input's name, state, source items and creation data but reads from
        // the new SQL source.
        resultReceiver.update(new PostgresDataset.Builder().
            withName(dataset.getName()).
            withConnectorId(dataset.getConnectorId()).
            withEntityTypes(Collections.singletonList(entityType)).
            withSourceItems(dataset.getSourceItems()).
            withState(dataset.getState()).
            withCreated(dataset.getCreated()).
            withSource(source).
            build());

    }

    /**
     * Builds one SQL expression per requested statistic and returns them joined, each preceded by
     * a comma, so the list can be appended straight after the fixed select columns.
     */
    private String getOutStatistics(PostgresDataset dataset, UnaryOperator<String> nameToInternalName) {
        List<String> outStats = new ArrayList<>();
        for (Statistic s : parameters.getStatistics()) {

            String outStat = "";
            String stat;
            if (s.getType() == StatisticType.COUNT) {
                // The key fields of the entity type that owns the time field decide which joined
                // rows the COUNT counts.
                EntityType<PostgresField> entityType = dataset.getEntityTypeForField(dataset.getField(parameters.getField()));
                stat = new StringTemplate(INTERVAL_OUT_COUNT_SQL).
                    put("keys_is_null", entityType.getKeyFieldNames().stream().map(f -> "a." +
                        IdentifierEnquoterPostgres.ENQUOTER.enquote(dataset.getField(f).getInternalName()) + " IS NULL ").collect(Collectors.joining(" AND "))).
                    build();
                // COUNT gets an explicit alias here; for other statistics the SQL from
                // AggregateUtils is used as returned and outStat stays empty.
                outStat = " as " + IdentifierEnquoterPostgres.ENQUOTER.enquote(nameToInternalName.apply(s.getOutField()));
            } else {
                stat = AggregateUtils.getStatisticSql(dataset, "a", s, nameToInternalName);
            }
            outStats.add(new StringTemplate(INTERVAL_OUT_STAT_SQL).put("stat", stat).put("outStat", outStat).build());
        }
        // With two statistics the result is ",expr1,expr2"; with none it is "", so the template
        // gets no stray comma.
        return !outStats.isEmpty() ? outStats.stream().collect(Collectors.joining(",", ",", "")) : "";
    }
}
