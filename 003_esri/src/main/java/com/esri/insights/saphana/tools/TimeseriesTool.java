/*
 * Builds a time-series aggregation over a HANA dataset as SQL and hands the resulting dataset to
 * the result receiver. The constructor validates the parameters. `execute` then works from the
 * imported HanaDataset. `getWith` adds a CTE that generates one row per time period, with a bucket
 * number and low and high bounds, from the interval that the time interval service reports for the
 * date field. `getTableSource` builds the main SELECT. It joins source rows onto those periods
 * where the date field lies in [low, high), groups them by bucket and any group-by fields, and
 * appends the requested statistics. The CTE name and column names are shared constants, so the CTE
 * and the main SELECT refer to the same identifiers.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Statistic;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.TimeInterval;
import com.esri.insights.api.TimeIntervalType;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.TimeSeriesParameters;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.HanaInternalFieldNameService;
import com.esri.insights.saphana.HanaTimeIntervalService;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.tools.toolutils.AggregateUtils;
import com.esri.insights.saphana.tools.toolutils.GroupByFieldSquasher;

import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;

/**
 * Each instance is bound to one dataset and one parameter set at construction, so `execute` only
 * runs on parameters that have already passed `checkParameters`.
 */
public class TimeseriesTool implements Tool {

  /**
   * Name of the bucket column and of its static output field; it is also the first name passed to
   * `generateEntityType` in `execute`.
   */
  private static final String OUT_BUCKET = "bucket";
  /**
   * Name of the generated-periods CTE, used unquoted by both the CTE template and the main SELECT
   * templates.
   */
  private static final String QUERY_SERIES = "time_series";
  private static final String OUT_LOW = "low";
  private static final String OUT_HIGH = "high";
  private final Dataset<? extends Field> dataset;
  private final TimeSeriesParameters.Params parameters;
  private final HanaTimeIntervalService timeIntervalService;
  private final DatasetImporterHana datasetImporterHana;

  public TimeseriesTool(Dataset<? extends Field> dataset, TimeSeriesParameters parameters, HanaTimeIntervalService timeIntervalService, DatasetImporterHana hanaDatasetImporter) {
    this.dataset = dataset;
    // Only the inner Params are kept; every later read of field, step, interval type, group-by or
    // statistics goes through them.
    this.parameters = parameters.getParams();
    this.timeIntervalService = timeIntervalService;
    this.datasetImporterHana = hanaDatasetImporter;
    // Validation runs here, so a bad field or group-by name fails when the tool is built, before
    // any query work in `execute`.
    checkParameters();
  }

  /**
   * Finds a static field by exact name and throws `IllegalStateException` when it is absent;
   * `getStaticFields` always creates bucket, high and low, so lookups with those three names
   * succeed.
   */
  private static HanaField getStaticField(String name, List<HanaField> staticFields) {
    return staticFields.stream().filter(f -> name.equals(f.getName())).findFirst().orElseThrow(() -> new IllegalStateException("no statistic field " + name));
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {

    // Everything below reads fields, query and source from this HanaDataset rather than from the
    // constructor's dataset.
    HanaDataset inDataset = datasetImporterHana.importIfNotOwned(dataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

    // Keeps only the fields the output depends on: group-by fields, the date field, and any field
    // a statistic reads; these alone shape the source entity type.
    List<HanaField> usedFields = inDataset.getFields().stream()
      .filter(f -> parameters.getGroupByFields().contains(f.getName()) || parameters.getField().equals(f.getName()) || parameters.getStatistics().stream()
                  .anyMatch(s -> f.getName().equals(s.getField())))
      .collect(Collectors.toList());
    EntityType<HanaField> sourceEntityType = inDataset.getEntityTypeForFields(usedFields);

    List<String> groupBy = parameters.getGroupByFields();
    HanaField statField = inDataset.getField(parameters.getField());
    List<HanaField> groupByFields = getOutGroupByFields(groupBy, inDataset);
    List<HanaField> staticFields = getStaticFields(statField);

    // The name service is built over the group-by fields plus the date field and is used twice: to
    // create the statistics fields and, through `fieldNameToInternalName`, to name the statistic
    // columns in the SQL.
    HanaInternalFieldNameService hanaInternalFieldNameService = new HanaInternalFieldNameService(ListUtils.merge(groupByFields, statField));

    List<HanaField> statisticsFields = AggregateUtils.createStatisticsFields(inDataset, parameters.getStatistics(), hanaInternalFieldNameService).collect(Collectors.toList());

    // Order is group-by fields, then bucket/high/low, then statistics; distinct drops repeated
    // entries.
    List<HanaField> allFields = Stream.of(groupByFields, staticFields, statisticsFields)
      .flatMap(Collection::stream)
      .distinct()
      .collect(Collectors.toList());

    // The name list is the bucket followed by the group-by names, e.g. [bucket, region] for a
    // group-by on region.
    EntityType<HanaField> entityType = SharedEntityTypeUtil.generateEntityType(sourceEntityType, Stream.concat(Stream.of(OUT_BUCKET), parameters.getGroupByFields().stream())
                                                                                                        .collect(Collectors.toList()),
                                                                               allFields);
    // `getWith` is called here, and it runs the interval query, so cancellation can take effect
    // while the query is being built.
    HanaQuery query = new HanaQuery(getTableSource(inDataset, groupBy, staticFields, hanaInternalFieldNameService.fieldNameToInternalName()),
                                    getWith(inDataset, cancellationService)
    );

    // Column list comes from the generated entity type's internal names, in its field order.
    List<String> columns = entityType.getFields().stream().map(HanaField::getInternalName).collect(Collectors.toList());
    HanaSourceSql source = new HanaSourceSql(query, columns, inDataset.getSource());

    // The output dataset keeps the input's name, connector id, state and creation value, but
    // carries only the new entity type and the SQL source.
    resultReceiver.update(new HanaDataset.Builder()
                            .withName(inDataset.getName())

                            .withConnectorId(inDataset.getConnectorId())

                            .withEntityTypes(Collections.singletonList(entityType))
                            .withState(inDataset.getState())
                            .withCreated(inDataset.getCreated())
                            .withSource(source)
                            .build());
  }


  private List<String> getWith(HanaDataset inDataset, CancellationService cancellationService) {

    // The start and stop stamps of this interval become the first and last periods of the
    // generated series.
    TimeInterval interval =
      timeIntervalService.queryTimeInterval(parameters.getTimeIntervalType(),
                                            inDataset.getField(parameters.getField()),
                                            inDataset.getQuery().getTableSource(),
                                            cancellationService);
    // TIME fields need both a different cast and a different upper-bound expression, chosen below.
    FieldType format = inDataset.getField(parameters.getField()).getType();
    // Start and end are passed as ISO-8601 instants, e.g. 2021-03-01T00:00:00Z; the end is wrapped
    // in a HANA date-add expression by `generateEndTimeShift`.
    String with = new StringTemplate(CTE)
      .put("timeSeries", QUERY_SERIES)
      .put("bucket", ENQUOTER.enquote(OUT_BUCKET))
      .put("outLow", ENQUOTER.enquote(OUT_LOW))
      .put("outHigh", ENQUOTER.enquote(OUT_HIGH))
      .put("intervalType", HanaTimeIntervalService.getStep(parameters.getTimeIntervalType(), parameters.getStep()))
      .put("startDate", Instant.ofEpochMilli(interval.getStartStamp().getTime()).toString())
      .put("endDate", generateEndTimeShift(parameters.getTimeIntervalType(),
                                           Instant.ofEpochMilli(interval.getStopStamp().getTime()).toString(),
                                           parameters.getStep()))
      .put("invervalOutHigh", format == FieldType.TIME ? INTERVAL_HIGH_SQL_TIME : INTERVAL_HIGH_SQL)
      .put("dateFormat", format == FieldType.TIME ? "TIME" : "TIMESTAMP")
      .build();

    // The new CTE is appended to the list returned by `getWiths`, and that same list is returned
    // for the new query.
    List<String> withs = inDataset.getQuery().getWiths();
    withs.add(with);
    return withs;
  }

  private String getTableSource(HanaDataset inDataset, List<String> groupBy, List<HanaField> staticFields, UnaryOperator<String> nameToInternalName) {
    HanaField statField = inDataset.getField(parameters.getField());
    HanaField outBucketField = getStaticField(OUT_BUCKET, staticFields);
    HanaField outLowField = getStaticField(OUT_LOW, staticFields);
    HanaField outHighField = getStaticField(OUT_HIGH, staticFields);

    List<HanaField> groupByFields = getOutGroupByFields(groupBy, inDataset);

    // Source rows restricted to the current period's [low, high) range, correlated on the CTE;
    // `getOutStatistics` passes it to `AggregateUtils` for aggregates it builds against a query.
    String outStatsSourceQuery = new StringTemplate("SELECT * FROM (" + inDataset.getQuery().getTableSource()
                                                    + ") b WHERE  b.${onField} >= ${timeSeries}.${outLow} AND b.${onField} < ${timeSeries}.${outHigh}")
      .put("timeSeries", QUERY_SERIES)
      .put("outLow", ENQUOTER.enquote(outLowField.getInternalName()))
      .put("outHigh", ENQUOTER.enquote(outHighField.getInternalName()))
      .put("onField", ENQUOTER.enquote(statField.getInternalName()))
      .build();

    // The group-by SQL is prefixed with a comma only when there are group-by fields, so the SELECT
    // and GROUP BY lists stay valid when grouping by bucket alone.
    GroupByFieldSquasher squasher = new GroupByFieldSquasher(groupByFields);
    return new StringTemplate(INTERVAL_BUCKET_SQL)
      .put("timeSeries", QUERY_SERIES)
      .put("bucket", ENQUOTER.enquote(outBucketField.getInternalName()))
      .put("outLow", ENQUOTER.enquote(outLowField.getInternalName()))
      .put("outHigh", ENQUOTER.enquote(outHighField.getInternalName()))
      .put("onField", ENQUOTER.enquote(statField.getInternalName()))
      .put("outStats", getOutStatistics(inDataset, groupBy, HanaQuery.newInstance(outStatsSourceQuery), nameToInternalName))
      .put("outGroupBy", groupBy.isEmpty() ? "" : "," + squasher.getSelectListSql())
      .put("sourceQuery", inDataset.getQuery().getTableSource())
      .put("groupBy", groupBy.isEmpty() ? "" : "," + squasher.getGroupByClauseSql("a"))
      .put("outputFormat", inDataset.getField(parameters.getField()).getType().toString())
      .build();
  }

  /**
   * Produces the statistic part of the SELECT list as one string; each entry is aliased to the
   * internal name the name service maps the statistic's output field to.
   */
  private String getOutStatistics(HanaDataset dataset, List<String> groupBy, HanaQuery sourceQuery, UnaryOperator<String> nameToInternalName) {

    List<String> outStats = new ArrayList<>();
    for (Statistic s : parameters.getStatistics()) {
      String stat = "";

      if (s.getType() == StatisticType.COUNT) {
        // COUNT counts joined rows where at least one key field of the date field's entity type is
        // non-null; e.g. keys [ID] give `COUNT(CASE WHEN (a."ID" IS NULL ) THEN NULL ELSE 1 END)`,
        // with internal names in place of ID.
        EntityType<HanaField> entityType = dataset.getEntityTypeForField(dataset.getField(parameters.getField()));
        stat = new StringTemplate(INTERVAL_OUT_COUNT_SQL)
          .put("keys_isnull", entityType.getKeyFieldNames().stream()
                                        .map(f -> "a." + ENQUOTER.enquote(dataset.getInteralFieldName(f)) + " IS NULL ")
                                        .collect(Collectors.joining(" AND "))).build();
      }
      else {
        stat = AggregateUtils.getAggregateFunctionWithTable(dataset, s, "a", groupBy, sourceQuery);
      }
      outStats.add(new StringTemplate(INTERVAL_OUT_STAT_SQL)
                     .put("stat", stat)
                     .put("outStat", ENQUOTER.enquote(nameToInternalName.apply(s.getOutField())))
                     .build());
    }
    // Returns an empty string when there are no statistics; otherwise it returns a leading comma,
    // e.g. ", SUM(...) as "x" , COUNT(...) as "y"", so the result can follow the group-by columns
    // directly.
    return outStats.isEmpty() ? "" : ", " + outStats.stream().collect(Collectors.joining(", "));
  }


  private void checkParameters() {
    // Statistics with no field (such as a plain count) are skipped; every named statistic field
    // must exist in the dataset.
    if (!parameters.getStatistics().stream().filter(stat -> stat.getField() != null).map(Statistic::getField).allMatch(dataset::hasField)) {
      throw new IllegalArgumentException("statistics");
    }

    if (!parameters.getGroupByFields().stream().allMatch(dataset::hasField)) {
      throw new IllegalArgumentException("groupBy");
    }

    // The time-series field must exist and be a date type; the exception message names the failing
    // parameter.
    Field field = dataset.getField((parameters.getField()));
    if (field != null && field.getType().isDateType()) {
      return;
    } else {
      throw new IllegalArgumentException("field");
    }
  }

  /*
   * bucket INTEGER,
   * low {statfield.getType()}
   * high {statfield.getType()}
   */
  private static List<HanaField> getStaticFields(HanaField statField) {
    // The two bounds take the date field's type, so they compare directly with it in the join; the
    // list order is bucket, high, low.
    List<HanaField> fields = new ArrayList<>();
    fields.add(new HanaField.Builder(OUT_BUCKET, FieldType.INT)
                 .withAlias(OUT_BUCKET)
                 .build());
    fields.add(new HanaField.Builder(OUT_HIGH, statField.getType())
                 .withAlias(OUT_HIGH)
                 .build());
    fields.add(new HanaField.Builder(OUT_LOW, statField.getType())
                 .withAlias(OUT_LOW)
                 .build());
    return fields;
  }

  private static List<HanaField> getOutGroupByFields(List<String> groupByFields, HanaDataset dataset) {
    // Copies each group-by field, keeping name, type, alias, role and internal name, so the output
    // refers to the same source column.
    return groupByFields.stream().map(
      name -> {
        HanaField f = dataset.getField(name);
        return new HanaField.Builder(name, f.getType())
          .withAlias(f.getAlias())
          .withRole(f.getRole())
          .withInternalName(f.getInternalName())
          .build();
      }

    ).collect(Collectors.toList());
  }

  // Builds the SQL expression that shifts the series end by one interval step
  private static String generateEndTimeShift(TimeIntervalType intervalType, String endDate, int step) {
    // The first switch picks the amount in the unit the second switch adds. MINUTE and HOUR become
    // seconds (step 5 → 300, step 2 → 7200), WEEK becomes days ×7, and QUARTER becomes months ×3.
    // Sub-second units and DECADE, CENTURY and MILLENNIUM use fixed amounts regardless of step.
    String value = "";
    switch (intervalType) {
      case MICROSECONDS:
        value = "0.000001";
        break;
      case MILLISECONDS:
        value = "0.001";
        break;
      case SECOND:
      case DAY:
      case MONTH:
      case YEAR:
        value = Integer.toString(step);
        break;
      case MINUTE:
        value = Integer.toString(step * 60);
        break;
      case HOUR:
        value = Integer.toString(step * 3600);
        break;
      case WEEK:
        value = Integer.toString(step * 7);
        break;
      case QUARTER:
        value = Integer.toString(step * 3);
        break;
      case DECADE:
        value = "10";
        break;
      case CENTURY:
        value = "100";
        break;
      case MILLENNIUM:
        value = "1000";
        break;
    }


    // Quotes are doubled for MessageFormat, so HOUR with step 2 gives
    // `ADD_SECONDS('2021-03-01T00:00:00Z', 7200)`; because joins use an exclusive high bound,
    // extending the end lets rows at the stop stamp fall into a generated period.
    String retVal = "";
    switch (intervalType) {
      case MICROSECONDS:
      case MILLISECONDS:
      case SECOND:
      case MINUTE:
      case HOUR:
        retVal = MessageFormat.format("ADD_SECONDS(''{0}'', {1})", endDate, value);
        break;
      case DAY:
      case WEEK:
        retVal = MessageFormat.format("ADD_DAYS(''{0}'', {1})", endDate, value);
        break;
      case MONTH:
      case QUARTER:
        retVal = MessageFormat.format("ADD_MONTHS(''{0}'', {1})", endDate, value);
        break;
      case YEAR:
      case DECADE:
      case CENTURY:
      case MILLENNIUM:
        retVal = MessageFormat.format("ADD_YEARS(''{0}'', {1})", endDate, value);
        break;
    }

    return retVal;
  }
  /**
   * Upper bound for non-TIME fields, cast to the same type chosen for the lower bound.
   */
  static final String INTERVAL_HIGH_SQL = "CAST(GENERATED_PERIOD_END AS ${dateFormat})";
  /**
   * For TIME fields, a period that wraps past midnight has an end below its start; e.g. an hourly
   * period starting at 23:00 ends at 00:00, so high is capped at 23:59:59.999 to keep it above
   * low.
   */
  static final String INTERVAL_HIGH_SQL_TIME =
    " CASE WHEN CAST(GENERATED_PERIOD_END AS TIME) < CAST(GENERATED_PERIOD_START AS TIME) "+
      " THEN CAST('23:59:59.999' AS TIME) "+
      " ELSE CAST(GENERATED_PERIOD_END AS TIME) END ";
  private static final String INTERVAL_OUT_STAT_SQL = " ${stat} as ${outStat} ";
  private static final String INTERVAL_OUT_COUNT_SQL = "COUNT(CASE WHEN (${keys_isnull}) THEN NULL ELSE 1 END)";
  /**
   * Bucket numbers come from the series element number and low from the period start, so buckets
   * follow the generated periods in order.
   */
  private static final String CTE = "${timeSeries} (${bucket}, ${outLow}, ${outHigh}) AS (SELECT  TO_INT(ELEMENT_NUMBER) AS ${bucket}, CAST(GENERATED_PERIOD_START AS ${dateFormat}) AS ${outLow}, ${invervalOutHigh} AS ${outHigh} FROM " +
                                    " SERIES_GENERATE_TIMESTAMP('${intervalType}', '${startDate}', ${endDate}))";
  /**
   * The inner join drops periods with no matching rows, and ORDER BY 1 sorts the output by bucket
   * number.
   */
  private static final String INTERVAL_BUCKET_SQL = "SELECT   ${timeSeries}.${bucket}, " +
    " CAST(${timeSeries}.${outLow} AS ${outputFormat}) AS ${outLow}, " +
    " CAST(${timeSeries}.${outHigh} AS ${outputFormat}) AS ${outHigh} ${outGroupBy} ${outStats} " +
    " FROM ${timeSeries} " +
    " JOIN  "+
    "   (${sourceQuery}) AS a   "+
    "    ON a.${onField} >= ${timeSeries}.${outLow} " +
    "   AND a.${onField} < ${timeSeries}.${outHigh}"+
    " GROUP BY  ${timeSeries}.${bucket}, " +
    " ${timeSeries}.${outLow}, " +
    " ${timeSeries}.${outHigh}  " +
    " ${groupBy} ORDER BY 1";


}
