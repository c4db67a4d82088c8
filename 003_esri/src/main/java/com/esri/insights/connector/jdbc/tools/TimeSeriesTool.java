/*
 * Builds a time-series aggregation over a JDBC dataset as one SQL query wrapped in a new dataset.
 * The constructor validates the parameters and prepares the bucket/high/low output fields. execute
 * asks the TimeIntervalService for the data's time range and builds a subquery of consecutive
 * bins. It joins the dataset's rows to those bins on the date field and groups by bin and group-by
 * fields while computing the statistics. Bins come either from a single generated-series
 * expression (second, minute and hour grains on dialects that support it) or from a UNION ALL of
 * constant rows computed in Java with a Calendar.
 */
package com.esri.insights.connector.jdbc.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.TimeIntervalType;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.TimeSeriesParameters;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dataset.source.SourceSqlJDBC;
import com.esri.insights.connector.jdbc.dialect.SQLClause;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLDialectTypeCaster;
import com.esri.insights.connector.jdbc.dialect.SQLFunction;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.dialect.SQLParameterType;
import com.esri.insights.connector.jdbc.services.InternalFieldNameServiceJDBC;
import com.esri.insights.connector.jdbc.services.TimeIntervalService;
import com.esri.insights.connector.jdbc.tools.toolutils.AggregateUtils;
import com.esri.insights.connector.jdbc.tools.toolutils.TimeIntervalJDBC;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.jdbc.IdentifierEnquoter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Time Series aggregation tool.
 */
public class TimeSeriesTool implements Tool {

    /**
     * Shared column names: the bin subquery uses them as aliases, and staticFields uses them as
     * field names, so both sides of the join must agree on them.
     */
    public static final String OUT_BUCKET = "bucket";
    private static final String QUERY_BASE = "baseQuery";
    private static final String QUERY_SERIES = "time_series";
    private static final String OUT_LOW = "low";
    private static final String OUT_HIGH = "high";
    private static final String OUT_MIDNIGHT = "midnight";
    /**
     * Milliseconds in 24 hours (24 * 60 * 60 * 1000). A TIME bin whose upper bound reaches this
     * value would roll over into the next day.
     */
    private static final long MIDNIGHT = 86400000L;

    private final DatasetJDBC dataset;
    private final TimeSeriesParameters.Params parameters;
    private final TimeIntervalService timeIntervalService;
    private final SQLDialect sqlDialect;
    // cache
    private final IdentifierEnquoter enquoter;
    /**
     * Output fields common to every result: an INT bucket number plus high and low bounds typed
     * like the date field. getStaticField looks these up by internal name.
     */
    private final List<FieldJDBC> staticFields;

    /**
     * checkParameters must run before getStaticFields, because getStaticFields dereferences the
     * date field's type; the check rejects a missing or non-date field first.
     */
    public TimeSeriesTool(DatasetJDBC dataset, SQLDialect sqlDialect, TimeSeriesParameters parameters, TimeIntervalService timeIntervalService) {
        this.dataset = dataset;
        this.parameters = parameters.getParams();
        this.timeIntervalService = timeIntervalService;
        this.sqlDialect = sqlDialect;
        this.enquoter = sqlDialect.getIdentifierEnquoter();
        checkParameters();
        staticFields = getStaticFields(dataset.getField(this.parameters.getField()));
    }

    /**
     * The bounds take the date field's own type, so a DATE field yields DATE bounds and a TIME
     * field yields TIME bounds.
     */
    private static List<FieldJDBC> getStaticFields(Field statField) {
        List<FieldJDBC> fields = new ArrayList<>();
        fields.add(new FieldJDBC.Builder<>(OUT_BUCKET, FieldType.INT).withAlias(OUT_BUCKET).build());
        fields.add(new FieldJDBC.Builder<>(OUT_HIGH, statField.getType()).withAlias(OUT_HIGH).build());
        fields.add(new FieldJDBC.Builder<>(OUT_LOW, statField.getType()).withAlias(OUT_LOW).build());
        return fields;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        // collect other fields
        List<FieldJDBC> usedFields = dataset.getFields().stream()
                .filter(f -> parameters.getGroupByFields().contains(f.getName()) || parameters.getField().equals(f.getName())
                        || parameters.getStatistics().stream().anyMatch(s -> f.getName().equals(s.getField())))
                .collect(Collectors.toList());
        // The source entity type is derived only from fields the query touches: the group-by
        // fields, the date field, and any field a statistic refers to.
        EntityType<FieldJDBC> sourceEntityType = dataset.getEntityTypeForFields(usedFields);
        List<FieldJDBC> groupByFields = getOutGroupByFields(parameters.getGroupByFields(), dataset);
        FieldJDBC statField = dataset.getField(parameters.getField());

        // The name service gets the group-by fields and the date field. Its
        // fieldNameToInternalName mapping later names the statistic output columns in
        // getOutStatistics.
        InternalFieldNameServiceJDBC nameService = new InternalFieldNameServiceJDBC(ListUtils.merge(groupByFields, statField), sqlDialect);
        List<FieldJDBC> statisticsFields = AggregateUtils.createStatisticsFields(dataset, parameters.getStatistics(), nameService);

        // time interval
        TimeIntervalJDBC interval = timeIntervalService.queryTimeInterval(parameters.getTimeIntervalType(), parameters.getStep(),
                dataset.getField(parameters.getField()),
                dataset.getQuerySpecification(enquoter).getTableSource(), dataset.getQuerySpecification(enquoter).getParams(),
                cancellationService);

        // Result columns are ordered group-by fields, then bucket/high/low, then statistics, with
        // duplicates removed after simplification. The entity type is keyed by bucket plus the
        // group-by names, so one output row corresponds to one bin per group.
        List<FieldJDBC> allFields = Stream.of(groupByFields, staticFields, statisticsFields).flatMap(Collection::stream)
                .map(FieldJDBC::toSimpleField)
                .distinct().collect(Collectors.toList());
        EntityType<FieldJDBC> entityType = SharedEntityTypeUtil.generateEntityType(sourceEntityType,
                Stream.concat(Stream.of(OUT_BUCKET), parameters.getGroupByFields().stream())
                        .collect(Collectors.toList()),
                allFields);

        // The SQL type of the date field selects the TIME, DATE or TIMESTAMP handling in the bin
        // subquery and the join condition.
        SQLParameterType sqlType = SQLParameterType.fromEsriType(dataset.getField(parameters.getField()).getType());
        QuerySpecification seriesSubQuery = getSeriesSubQuery(interval, sqlType);

        // The parameter list keeps the dataset's own parameters ahead of the series subquery's, so
        // placeholders must appear in that order in the final SQL.
        List<Object> params = ListUtils.newList(dataset.getQuerySpecification(enquoter).getParams());
        params.addAll(seriesSubQuery.getParams());

        // The dataset's CTEs are carried over, so the joined SQL can still reference them through
        // the base query.
        QuerySpecification resultQuerySpec = new QuerySpecification(getTableSource(dataset, seriesSubQuery, groupByFields,
                sqlType, nameService.fieldNameToInternalName()), params, dataset.getQuerySpecification(enquoter).getCTEs());

        // Source columns follow the entity type's field order, listed by internal name.
        List<String> columns = entityType.getFields().stream().map(FieldJDBC::getInternalName).collect(Collectors.toList());
        SourceSqlJDBC source = new SourceSqlJDBC(resultQuerySpec, columns, dataset.getSource());

        // The result dataset copies name, connector, state and creation data from the input and
        // replaces only the entity types and the SQL source.
        DatasetJDBC result = new DatasetJDBC.Builder()
                .withName(dataset.getName())
                .withConnectorId(dataset.getConnectorId())
                .withEntityTypes(Collections.singletonList(entityType))
                .withState(dataset.getState())
                .withCreated(dataset.getCreated())
                .withSource(source)
                .build();

        // The finished dataset is handed to the receiver; nothing is executed here.
        resultReceiver.update(result);
    }

    /**
     * Each failure throws IllegalArgumentException naming the parameter: "statistics", "groupBy"
     * or "field". Statistics without a field, such as a plain count, are skipped by the first
     * check.
     */
    private void checkParameters() {
        if (!parameters.getStatistics().stream().filter(stat -> stat.getField() != null).map(Statistic::getField)
                .allMatch(dataset::hasField)) {
            throw new IllegalArgumentException("statistics");
        }
        if (!parameters.getGroupByFields().stream().allMatch(dataset::hasField)) {
            throw new IllegalArgumentException("groupBy");
        }
        Field field = dataset.getField(parameters.getField());
        // The date field must exist and have a date type; a missing field falls through to the
        // "field" exception.
        if (field != null && field.getType().isDateType()) {
            return;
        }
        throw new IllegalArgumentException("field");
    }

    /**
     * Return a parametrized subquery that generates bins for analysis
     */
    public QuerySpecification getSeriesSubQuery(TimeIntervalJDBC interval, SQLParameterType sqlType) {

        // The start is truncated to an interval boundary, so the first bin begins on a whole unit,
        // for example 10:00 rather than 10:17 for hourly bins.
        Calendar calendar = interval.getStartDate();
        calendar = TimeIntervalService.getTruncated(calendar, interval);

        // The single-expression path is used only when the dialect offers a time-series generator
        // and the grain is second, minute or hour.
        if (sqlDialect.hasFunction(SQLFunctionName.GENERATE_TIME_SERIES) && isTimeGrain(interval.getIntervalType())) {
            return getSeriesSubQuerySimplified(calendar, interval, sqlType);
        }

        List<String> forInterval = new ArrayList<>();
        int bucket = 1;
        // A CAST template with a %s slot; each bound's timestamp expression is later substituted
        // into it with String.format.
        String dateTime = sqlDialect.getFunction(SQLFunctionName.CAST).translate("%s",
                sqlDialect.getColumnTypes().get(sqlType));
        SQLFunction toTimestamp = sqlDialect.getFunction(SQLFunctionName.TIMESTAMP_FROM_MILLISECONDS);
        // Bins are emitted while the current start is not after the stop date, so a bin starting
        // exactly at the stop is still included. Example: HOUR, step 2, start 00:00, stop 05:30
        // gives buckets 1 (00–02), 2 (02–04) and 3 (04–06), then 06:00 ends the loop.
        while (!calendar.after(interval.getStopDate())) {
            long low = calendar.getTime().getTime();
            // The Calendar advances in place, so this bin's high becomes the next bin's low and
            // the bins have no gaps.
            calendar.add(getCalendarGrain(interval.getIntervalType()), getIntervalStep(interval));
            long high = calendar.getTime().getTime();
            // For TIME fields, an upper bound of exactly 86400000 ms becomes 86399999 ms
            // (23:59:59.999), keeping the bound within the same day.
            if (sqlType == SQLParameterType.TIME && high == MIDNIGHT) {
                // let's not go to next day
                high = high - 1;
            }

            String select = new StringTemplate("${bucketValue} as ${bucket}, ${dateTimeLow} as ${low}, ${dateTimeHigh} as ${high}")
                    .put("bucketValue", bucket)
                    .put("bucket", enquoter.enquote(OUT_BUCKET))
                    .put("low", enquoter.enquote(OUT_LOW))
                    .put("high", enquoter.enquote(OUT_HIGH))
                    .put("dateTimeLow", String.format(dateTime, toTimestamp.translate(low)))
                    .put("dateTimeHigh", String.format(dateTime, toTimestamp.translate(high)))
                    .build();
            // Each bin becomes one constant SELECT row whose bucket numbers run from 1 upward in
            // time order.
            forInterval.add(sqlDialect.createSql(SQLClause.SELECT_CONSTANT, Map.of("columns", select)));
            bucket++;
        }

        // The rows are combined with UNION ALL; no deduplication is needed because each bin is
        // distinct.
        return QuerySpecification.newInstance(String.join(" UNION ALL ", forInterval));
    }

    /**
     * Generates bins inside the database: the series runs from the truncated start to the
     * truncated stop, ROW_NUMBER over low numbers the buckets, and high is low plus one step.
     */
    private QuerySpecification getSeriesSubQuerySimplified(Calendar calendar, TimeIntervalJDBC interval, SQLParameterType sqlType) {
        SQLFunction toTimestamp = sqlDialect.getFunction(SQLFunctionName.TIMESTAMP_FROM_MILLISECONDS);
        String rowNumber = sqlDialect.getFunction(SQLFunctionName.ROW_NUMBER).translate(enquoter.enquote(OUT_LOW));
        String generateTimeSeries = sqlDialect.getFunction(SQLFunctionName.GENERATE_TIME_SERIES).translate(
                toTimestamp.translate(calendar.getTime().getTime()),
                toTimestamp.translate(TimeIntervalService.getTruncated(interval.getStopDate(), interval).getTime().getTime()),
                interval.getStep(), interval.getIntervalType().name());

        String base;

        // Adding a step to a TIME value can wrap past midnight, leaving high below low; the outer
        // CASE replaces such a high with a 23:59:59 constant. Example: low 23:00 with a 2-hour
        // step gives 01:00, which becomes 23:59:59.
        if (sqlType == SQLParameterType.TIME) {
            String midnight = sqlDialect.getFunction(SQLFunctionName.TIME_FROM_HOURS_MINUTES_SECONDS).translate(23, 59, 59);
            String highValue = sqlDialect.getFunction(SQLFunctionName.TIME_ADD).translate(enquoter.enquote(OUT_LOW),
                    interval.getStep(), interval.getIntervalType().name());
            String dateHigh = sqlDialect.getFunction(SQLFunctionName.CASE_WHEN_ELSE).translate(
                    enquoter.enquote(OUT_HIGH) + " < " + enquoter.enquote(OUT_LOW),
                    enquoter.enquote(OUT_MIDNIGHT),
                    enquoter.enquote(OUT_HIGH));
            String timeLow = sqlDialect.getFunction(SQLFunctionName.CAST).translate(enquoter.enquote(OUT_LOW),
                    sqlDialect.getColumnTypes().get(SQLParameterType.TIME));
            base = new StringTemplate("SELECT ${bucket}, ${low}, ${dateHigh} AS ${high} FROM" +
                    " ( SELECT ${rowNumber} AS ${bucket}, ${timeLow} as ${low}, ${highValue} AS ${high}, ${midnight} as ${sind} " +
                    "FROM ${generateTimeSeries} AS ${low}) gs")
                    .put("rowNumber", rowNumber)
                    .put("bucket", enquoter.enquote(OUT_BUCKET))
                    .put("timeLow", timeLow)
                    .put("low", enquoter.enquote(OUT_LOW))
                    .put("dateHigh", dateHigh)
                    .put("high", enquoter.enquote(OUT_HIGH))
                    .put("highValue", highValue)
                    .put("midnight", midnight)
                    .put("sind", enquoter.enquote(OUT_MIDNIGHT))
                    .put("generateTimeSeries", generateTimeSeries)
                    .build();
        } else {
            // For DATE and TIMESTAMP fields the upper bound is low plus one step via
            // TIMESTAMP_ADD.
            String dateHigh = sqlDialect.getFunction(SQLFunctionName.TIMESTAMP_ADD).translate(enquoter.enquote(OUT_LOW),
                    interval.getStep(), interval.getIntervalType().name());
            base = new StringTemplate("SELECT ${rowNumber} AS ${bucket}, ${low}, ${dateHigh} AS ${high} FROM ${generateTimeSeries} AS ${low}")
                    .put("rowNumber", rowNumber)
                    .put("bucket", enquoter.enquote(OUT_BUCKET))
                    .put("low", enquoter.enquote(OUT_LOW))
                    .put("dateHigh", dateHigh)
                    .put("high", enquoter.enquote(OUT_HIGH))
                    .put("generateTimeSeries", generateTimeSeries)
                    .build();
            // For DATE fields the generated bounds are cast back to DATE in an outer query, so
            // they compare like the date field itself.
            if (sqlType == SQLParameterType.DATE) {
                // cast back
                String dtLow = sqlDialect.getFunction(SQLFunctionName.CAST).translate(enquoter.enquote(OUT_LOW),
                        sqlDialect.getColumnTypes().get(SQLParameterType.DATE));
                String dtHigh = sqlDialect.getFunction(SQLFunctionName.CAST).translate(enquoter.enquote(OUT_HIGH),
                        sqlDialect.getColumnTypes().get(SQLParameterType.DATE));
                base = new StringTemplate("SELECT ${bucket}, ${dtLow} AS ${low}, ${dtHigh} AS ${high} FROM (${base}) gs")
                        .put("bucket", enquoter.enquote(OUT_BUCKET))
                        .put("dtLow", dtLow)
                        .put("low", enquoter.enquote(OUT_LOW))
                        .put("dtHigh", dtHigh)
                        .put("high", enquoter.enquote(OUT_HIGH))
                        .put("base", base)
                        .build();
            }
        }
        return QuerySpecification.newInstance(base);
    }

    /**
     * Joins the bins (alias ts) to the dataset's base query on low <= value < high. Because the
     * bins are half-open, a value exactly on a boundary falls into the later bin. The inner join
     * means a bin with no matching rows produces no output row.
     */
    String getTableSource(DatasetJDBC dataset, QuerySpecification seriesSpec, List<FieldJDBC> groupByFields, SQLParameterType sqlType, UnaryOperator<String> nameToInternalName) {

        // Each statistic with a non-empty field gets a placeholder field that carries the dataset
        // column's internal name and table, so the base query projects that column. The STRING
        // type here is not used for output.
        List<FieldJDBC> internalStatFields = parameters.getStatistics().stream().map(Statistic::getField).filter(StringUtils::isNotEmpty)
                .map(field -> new FieldJDBC.Builder<>(field, FieldType.STRING)
                        .withInternalName(dataset.getField(field).getInternalName())
                        .withTable(dataset.getField(field).getTable()).build())
                .collect(Collectors.toList());
        FieldJDBC statField = dataset.getField(parameters.getField());

        // The base query projects the group-by fields, the date field and the statistic columns,
        // so every reference in the outer SELECT resolves.
        List<FieldJDBC> tableSourceFields = new ArrayList<>(groupByFields);
        tableSourceFields.add(statField);
        tableSourceFields.addAll(internalStatFields);

        String statFieldRef = enquoter.enquote(QUERY_BASE) + "." + enquoter.enquote(statField.getInternalName());
        // TIMESTAMP fields are cast explicitly so the comparison with the bin bounds is done as
        // timestamps.
        if (sqlType == SQLParameterType.TIMESTAMP) {
            // compare the field explicitly as TIMESTAMP
            statFieldRef = new SQLDialectTypeCaster(sqlDialect).cast(statFieldRef, SQLParameterType.TIMESTAMP);
        }

        return new StringTemplate(
                "SELECT ts.${bucket} as ${outBucket}, ts.${start_time} AS ${outLow}, ts.${end_time} AS ${outHigh} ${outGroupBy} ${outStats} FROM (${time_series}) ts " +
                        "JOIN (${fromTable}) ${baseQuery} ON ${statFieldRef} >= ts.${start_time} AND ${statFieldRef} < ts.${end_time} GROUP BY ts.${bucket}, ts.${start_time}, " +
                        "ts.${end_time} ${groupBy}")
                .put("time_series", seriesSpec.getTableSource())
                .put("bucket", enquoter.enquote(OUT_BUCKET))
                .put("outBucket", enquoter.enquote(getStaticField(OUT_BUCKET).getInternalName()))
                .put("start_time", enquoter.enquote(OUT_LOW))
                .put("outLow", enquoter.enquote(getStaticField(OUT_LOW).getInternalName()))
                .put("end_time", enquoter.enquote(OUT_HIGH))
                .put("outHigh", enquoter.enquote(getStaticField(OUT_HIGH).getInternalName()))
                .put("outGroupBy", getOutGroupBy(groupByFields))
                .put("outStats", getOutStatistics(dataset, nameToInternalName))
                .put("fromTable", dataset.getQuerySpecification(tableSourceFields, enquoter).getTableSource())
                .put("baseQuery", enquoter.enquote(QUERY_BASE))
                .put("statFieldRef", statFieldRef)
                .put("groupBy", getRefGroupByFieldNames(groupByFields))
                .build();
    }

    /**
     * Builds the statistic select list with a leading ", " so it can follow the static columns; it
     * returns an empty string when there are no statistics.
     */
    private String getOutStatistics(DatasetJDBC dataset, UnaryOperator<String> nameToInternalName) {

        List<String> stats = new ArrayList<>();

        for (Statistic s : parameters.getStatistics()) {
            String stat = "";
            // COUNT counts 1 for a row unless all of the entity's key fields are null; COUNT skips
            // the NULL. Example: with a single key id, the expression is COUNT(CASE WHEN ("id" IS
            // NULL ) THEN NULL ELSE 1) followed by the output alias.
            if (s.getType() == StatisticType.COUNT) {
                EntityType<FieldJDBC> entityType = dataset.getEntityTypeForField(dataset.getField(parameters.getField()));
                String keysNull = entityType.getKeyFieldNames().stream()
                        .map(f -> enquoter.enquote(dataset.getField(f).getInternalName()) + " IS NULL ").collect(Collectors.joining(" AND ", "(", ")"));
                String caseWhen = sqlDialect.getFunction(SQLFunctionName.CASE_WHEN_ELSE).translate(keysNull, "NULL", "1");
                stat = sqlDialect.getFunction(SQLFunctionName.COUNT).translate(caseWhen) + " " + enquoter.enquote(nameToInternalName.apply(s.getOutField()));
            } else {
                // Every other statistic type is rendered by AggregateUtils against the base-query
                // alias, one statistic at a time.
                stat = AggregateUtils.getStatisticsSql(dataset, List.of(s), enquoter.enquote(QUERY_BASE), nameToInternalName, sqlDialect);
            }
            stats.add(stat);
        }
        return !stats.isEmpty() ? ", " + stats.stream().collect(Collectors.joining(", ")) : "";
    }

    /**
     * Copies each group-by field's metadata into a new field under the requested name.
     * checkParameters has already confirmed that every name exists in the dataset.
     */
    private static List<FieldJDBC> getOutGroupByFields(List<String> groupByFields, DatasetJDBC dataset) {
        return groupByFields.stream().map(name -> {
            FieldJDBC field = dataset.getField(name);
            return new FieldJDBC.Builder<>(name, field.getType())
                    .withInternalName(field.getInternalName())
                    .withAlias(field.getAlias())
                    .withRole(field.getRole())
                    .withExpression(field.getExpression())
                    .withExcludedFromQuery(field.isExcludedFromQuery())
                    .withTable(field.getTable()).build();
        }).collect(Collectors.toList());
    }

    /**
     * Produces ",a,b" for the SELECT list, using unqualified internal names, or an empty string
     * when there is no grouping.
     */
    private String getOutGroupBy(List<FieldJDBC> groupByFields) {
        if (!groupByFields.isEmpty()) {
            return groupByFields.stream()
                    .map(f -> enquoter.enquote(f.getInternalName())).collect(Collectors.joining(",", ",", ""));
        }
        return "";
    }

    /**
     * Throws IllegalStateException when no static field has the given internal name.
     */
    private FieldJDBC getStaticField(String name) {
        return staticFields.stream().filter(f -> name.equals(f.getInternalName()))
                .findFirst().orElseThrow(() -> new IllegalStateException("no statistic field " + name));
    }

    /**
     * Produces ", baseQuery.a, baseQuery.b" for the GROUP BY, qualified with the base-query alias,
     * or an empty string when there is no grouping.
     */
    private String getRefGroupByFieldNames(List<FieldJDBC> groupByFields) {
        return !groupByFields.isEmpty() ? ", " +
                groupByFields.stream()
                        .map(f -> enquoter.enquote(QUERY_BASE) + "." + enquoter.enquote(f.getInternalName()))
                        .collect(Collectors.joining(", "))
                : "";
    }

    /**
     * Maps an interval type to the Calendar field that the Java bin loop advances. Quarter uses
     * months, and decade, century and millennium use years, with the multiplier applied in
     * getIntervalStep. Any other type throws an unsupported-functionality error.
     */
    private static int getCalendarGrain(TimeIntervalType timeIntervalType) {
        int grain = -1;
        switch (timeIntervalType) {
            case SECOND:
                grain = Calendar.SECOND;
                break;
            case MINUTE:
                grain = Calendar.MINUTE;
                break;
            case HOUR:
                grain = Calendar.HOUR;
                break;
            case DAY:
                grain = Calendar.DAY_OF_MONTH;
                break;
            case WEEK:
                grain = Calendar.WEEK_OF_MONTH;
                break;
            case MONTH:
            case QUARTER:
                grain = Calendar.MONTH;
                break;
            case YEAR:
                grain = Calendar.YEAR;
                break;
            case DECADE:
            case CENTURY:
            case MILLENNIUM:
                grain = Calendar.YEAR;
                break;
            default:
                throw Errors.UNSUPPORTED_FUNCTIONALITY.exception("name", timeIntervalType.name());
        }
        return grain;
    }

    /**
     * Only second, minute and hour intervals qualify for the single-expression series path; every
     * other type returns false.
     */
    private static boolean isTimeGrain(TimeIntervalType timeIntervalType) {
        boolean isTime = false;
        switch (timeIntervalType) {
            case SECOND:
            case MINUTE:
            case HOUR:
                isTime = true;
                break;
        }
        return isTime;
    }

    /**
     * Converts the interval step into units of the Calendar field: for example, QUARTER with step
     * 2 gives 6 months, and DECADE with step 1 gives 10 years.
     */
    private static int getIntervalStep(TimeIntervalJDBC timeInterval) {
        int intervalStep;
        switch (timeInterval.getIntervalType()) {
            case QUARTER:
                intervalStep = 3 * timeInterval.getStep();
                break;
            case DECADE:
                intervalStep = 10 * timeInterval.getStep();
                break;
            case CENTURY:
                intervalStep = 100 * timeInterval.getStep();
                break;
            case MILLENNIUM:
                intervalStep = 1000 * timeInterval.getStep();
                break;
            default:
                intervalStep = timeInterval.getStep();
        }
        return intervalStep;
    }

}
