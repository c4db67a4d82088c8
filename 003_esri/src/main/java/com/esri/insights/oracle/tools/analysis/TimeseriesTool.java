/*
 * Builds an Oracle time-series aggregation as SQL text and never runs it here. A recursive WITH
 * clause produces numbered buckets with low and high bounds that cover the date field's time
 * interval. The dataset's rows are then joined into the buckets whose half-open range holds their
 * date and grouped per bucket, with optional group-by fields and statistics. The constructor
 * validates the parameters and fixes the bucket, low and high output fields. `execute` imports the
 * data, may index the date field, reads the interval bounds and picks the 11g or 12c form of the
 * WITH clause. It then hands the result receiver a new dataset whose source is that SQL.
 */
package com.esri.insights.oracle.tools.analysis;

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
import com.esri.insights.connectors.SharedEntityTypeUtil;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.Version;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.db.DBRelease;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.services.OracleIndexService;
import com.esri.insights.oracle.services.OracleTimeIntervalService;
import com.esri.insights.oracle.tools.toolutils.AggregateUtils;
import com.esri.insights.oracle.utils.OracleInternalFieldNameService;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Uses CTE to create series
 */
public class TimeseriesTool implements Tool {

  /**
   * Serves both as the CTE column name and as the name, alias and lookup key of the static bucket
   * output field.
   */
  public static final String OUT_BUCKET = "bucket";
  public static final String QUERY_SERIES = "time_series";

  private static final String QUERY_BASE = "baseQuery";
  private static final String OUT_LOW = "low";
  private static final String OUT_HIGH = "high";
  /**
   * Both literal templates are identical; the timestamp text comes from `formatDateUTC`, so it is
   * always UTC at second precision.
   */
  private static final String START_DATE = "TIMESTAMP \'${time}\'";
  private static final String END_DATE = "TIMESTAMP \'${time}\'";
  /**
   * Gives the end of the first bucket: the truncated start plus one step.
   */
  private static final String CALC_DATE = "${time} + ${step}";
  /**
   * Gives each later bucket's end by adding one step to the previous row's end, so bucket ends are
   * chained rather than recomputed from the start.
   */
  private static final String ADD_DATE_RECURSIVE = "${time_series}.${end_time} + ${step}";
  private static final String INTERVAL_OUT_STAT_SQL = " ${stat} as ${outStat} ";
  /**
   * Counts a joined row unless every key field is null; the parenthesised condition is an AND of
   * per-key IS NULL tests built in `getOutStatistics`.
   */
  private static final String INTERVAL_OUT_COUNT_SQL = "COUNT(CASE WHEN (${keys_isnull}) THEN NULL ELSE 1 END)";

  /**
   * The anchor row is bucket 1, from the truncated start to start plus one step. Each recursive
   * row starts at the previous end and ends one step later. The WHERE tests the previous row's
   * end, so a new row is made while that end is still at or before the end date. Example with a
   * one-unit step and an end 2.5 units after the start: the buckets are [0,1), [1,2) and [2,3),
   * and the series stops because 3 exceeds 2.5. The last bucket therefore always covers the end
   * date.
   */
  static final String CTE12C =
      "${time_series} (${bucket}, ${start_time}, ${end_time}) " +
      "AS (SELECT  1, " +
      " ${start_date}, " +
      " ${calc_date} " +
      "FROM DUAL " +
      "UNION ALL " +
      "SELECT " +
      " ${time_series}.${bucket} + 1, " +
      " ${time_series}.${end_time}, " +
      " ${calc_date_recursive} " +
      "FROM " +
      " ${time_series} ${time_series} " +
      "WHERE " +
      " ${time_series}.${end_time} <= ${end_date})";

  /**
   * The recursive row gets its start and end from the expressions built by `getCalcBucket11g` with
   * offsets 0 and 1, instead of chaining from the previous row's end. The same start expression is
   * the stop test in the WHERE clause.
   */
  static final String CTE11G =
      "${time_series} (${bucket}, ${start_time}, ${end_time}) " +
      "AS (SELECT  1, " +
      " ${start_date}, " +
      " ${calc_date} " +
      "FROM DUAL " +
      "UNION ALL " +
      "SELECT " +
      " ${time_series}.${bucket} + 1, " +
      " ${previous_bucket} AS ${start_time}, " +
      " ${current_bucket} AS ${end_time} " +
      "FROM " +
      " ${time_series} ${time_series} " +
      "WHERE " +
      "  ${previous_bucket} <= ${end_date})";

  /**
   * The inner join drops buckets that hold no rows. Because the ON test is low <= value < high, a
   * value on a boundary falls only in the later bucket. The `${outGroupBy}`, `${outStats}` and
   * `${groupBy}` fragments each begin with their own comma, or are empty when there is nothing to
   * add.
   */
  static final String INTERVAL_BUCKET_SQL =
      "SELECT " +
      " ${time_series}.${bucket} as ${outBucket}, " +
      " ${time_series}.${start_time} AS ${outLow}, " +
      " ${time_series}.${end_time} AS ${outHigh} " +
      "${outGroupBy} " +
      "${outStats} " +
      "FROM " +
      " ${time_series} " +
      " JOIN " +
      "   (${fromTable}) ${baseQuery} " +
      "   ON ${baseQuery}.${onField} >= ${time_series}.${start_time} " +
      "   AND ${baseQuery}.${onField} < ${time_series}.${end_time} " +
      "GROUP BY " +
      " ${time_series}.${bucket}, " +
      " ${time_series}.${start_time}, " +
      " ${time_series}.${end_time} " +
      "${groupBy}" +
      "ORDER BY " +
      " ${time_series}.${bucket}";

  private final Version version;
  private final Dataset<? extends Field> inDataset;
  private final TimeSeriesParameters.Params parameters;
  private final OracleTimeIntervalService timeIntervalService;
  private final OracleIndexService indexService;
  /**
   * Bucket, high and low output fields, built once from the date field's type and looked up by
   * `getStaticField`.
   */
  private final List<OracleField> staticFields;
  private final DatasetImporterOracle datasetImporter;
  /**
   * Number of interval units per bucket, passed to the step builders of
   * `OracleTimeIntervalService`.
   */
  private final int step;

  /**
   * `parameters` must be assigned before `checkParameters` runs, because the check reads it. The
   * check must run before `getStaticFields`, which dereferences the date field's type and would
   * fail on a missing field.
   */
  public TimeseriesTool(Dataset<? extends Field> dataset, Version version, TimeSeriesParameters parameters,
                        OracleTimeIntervalService timeIntervalService, OracleIndexService indexService,
                        DatasetImporterOracle datasetImporter) {
    this.inDataset = dataset;
    this.version = version;
    this.parameters = parameters.getParams();
    this.timeIntervalService = timeIntervalService;
    this.indexService = indexService;
    this.datasetImporter = datasetImporter;
    checkParameters();
    this.staticFields = getStaticFields(dataset.getField(this.parameters.getField()));
    this.step = this.parameters.getStep();
  }

  /**
   * High and low take the date field's type, so the bounds come out as the same kind of date value
   * as the input; the bucket is an integer.
   */
  private static List<OracleField> getStaticFields(Field statField) {
    List<OracleField> fields = new ArrayList<>();
    fields.add(new OracleField.Builder(OUT_BUCKET, FieldType.INT).withAlias(OUT_BUCKET).build());
    fields.add(new OracleField.Builder(OUT_HIGH, statField.getType()).withAlias(OUT_HIGH).build());
    fields.add(new OracleField.Builder(OUT_LOW, statField.getType()).withAlias(OUT_LOW).build());
    return fields;
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    // All later SQL is built against this imported Oracle dataset, not against `inDataset`.
    OracleDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
    // Keeps only the group-by fields, the date field and the fields read by statistics. The source
    // entity type passed on to the result therefore describes just those fields.
    List<OracleField> usedFields = dataset.getFields().stream().filter(f ->
        parameters.getGroupByFields().contains(f.getName()) ||
        parameters.getField().equals(f.getName()) ||
        parameters.getStatistics().stream().anyMatch(s -> f.getName().equals(s.getField()))
    ).collect(Collectors.toList());
    EntityType<OracleField> sourceEntityType = dataset.getEntityTypeForFields(usedFields);

    // Copies each group-by field with the same name, type, internal name, alias and role for use
    // as output columns.
    List<OracleField> groupByFields = getOutGroupByFields(parameters.getGroupByFields(), dataset);
    OracleField statField = dataset.getField(parameters.getField());

    //create index if possible
    CatalogId catalogId = statField.getCatalogId();
    // An index on the date field is requested only when that field has a catalog id; otherwise the
    // query runs without one.
    if (catalogId != null) {
      indexService.newIndex(List.of(statField), dataset, cancellationService);
    }

    // Maps statistic output names to internal column names against the group-by and date fields.
    // `getOutStatistics` uses it so its column aliases match the fields created here.
    OracleInternalFieldNameService oracleInternalFieldNameService = new OracleInternalFieldNameService(ListUtils.merge(groupByFields, statField));
    List<OracleField> statisticsFields = AggregateUtils.createStatisticsFields(dataset, parameters.getStatistics(), oracleInternalFieldNameService).collect(Collectors.toList());

    // Reads the start and stop timestamps of the date field over the dataset's table source. These
    // bound the bucket series.
    TimeInterval interval = timeIntervalService.queryTimeInterval(
        parameters.getTimeIntervalType(),
        dataset.getField(parameters.getField()).getInternalName(),
        dataset.getQuerySpec().getTableSource(),
        dataset.getQuerySpec().getParams(),
        cancellationService);

    // The output columns are the group-by fields, then bucket, high and low, then the statistics,
    // with `distinct` dropping repeats.
    List<OracleField> allFields = Stream.of(groupByFields, staticFields, statisticsFields).flatMap(Collection::stream).distinct().collect(Collectors.toList());
    // Bucket plus the group-by names are passed as the identifying fields, matching the GROUP BY,
    // which yields one row per bucket and group combination.
    EntityType<OracleField> entityType = SharedEntityTypeUtil.generateEntityType(sourceEntityType, Stream.concat(Stream.of(OUT_BUCKET), parameters.getGroupByFields().stream()).collect(Collectors.toList()), allFields);

    // Only release 11 uses the CTE whose bucket bounds come from `getStep11g`; every other release
    // uses the chained 12c form.
    List<String> with = DBRelease.getRelease(version.getRelease()) == DBRelease.ORACLE_RELEASE_11 ?
        getTimeseriesWith11g(interval, dataset) :
        getTimeseriesWith12c(interval, dataset);

    QuerySpecification resultQuerySpec =
        new QuerySpecification(
            getTableSource(dataset, groupByFields, oracleInternalFieldNameService.fieldNameToInternalName()),
            with,
            dataset.getQuerySpec().getParams(),
            true);

    // Column list in the entity type's field order, by internal name, matching the aliases
    // produced in the SELECT.
    List<String> columns = entityType.getFields().stream().map(OracleField::getInternalName).collect(Collectors.toList());
    OracleSourceSql source = new OracleSourceSql(resultQuerySpec, columns, dataset.getSource());

    OracleDataset result = new OracleDataset.Builder()
        .withName(dataset.getName())
        .withConnectorId(dataset.getConnectorId())
        .withEntityTypes(Collections.singletonList(entityType))
        .withState(dataset.getState())
        .withCreated(dataset.getCreated())
        .withSource(source)
        .build();

    resultReceiver.update(result);
  }

  /**
   * An empty statistics or group-by list passes, because `allMatch` on an empty stream is true.
   * Statistics without a field are not checked at all. Each failure throws
   * `IllegalArgumentException` naming the bad parameter.
   */
  private void checkParameters() {
    if (!parameters.getStatistics().stream()
        .filter(stat -> stat.getField() != null)
        .map(Statistic::getField)
        .allMatch(inDataset::hasField)) {
      throw new IllegalArgumentException("statistics");
    }

    if (!parameters.getGroupByFields().stream().allMatch(inDataset::hasField)) {
      throw new IllegalArgumentException("groupBy");
    }

    // The date field must exist and have a date type, since every bucket bound is compared against
    // it.
    Field field = inDataset.getField(parameters.getField());
    if (field == null || !field.getType().isDateType()) {
      throw new IllegalArgumentException("field");
    }
  }

  private List<String> getTimeseriesWith12c(TimeInterval interval, OracleDataset dataset) {
    String cteSql =
        new StringTemplate(CTE12C)
            .put(QUERY_SERIES, IdentifierEnquoterOracle.ENQUOTER.enquote(QUERY_SERIES))
            .put(OUT_BUCKET, IdentifierEnquoterOracle.ENQUOTER.enquote(OUT_BUCKET))
            .put("start_time", IdentifierEnquoterOracle.ENQUOTER.enquote(OUT_LOW))
            .put("end_time", IdentifierEnquoterOracle.ENQUOTER.enquote(OUT_HIGH))
            .put("start_date", getTruncated(getStartDate(interval)))
            .put("end_date", getEndDate(interval))
            .put("calc_date", getCalcDate(interval))
            .put("calc_date_recursive", getCalcDateRecursive())
            .build();

    // Appends to the list returned by the dataset's query spec, so any WITH clauses the dataset
    // already needs stay ahead of the time series.
    List<String> with = dataset.getQuerySpec().getWiths();
    with.add(cteSql);
    return with;
  }

  private List<String> getTimeseriesWith11g(TimeInterval interval, OracleDataset dataset) {
    String cteSql =
        new StringTemplate(CTE11G)
            .put(QUERY_SERIES, IdentifierEnquoterOracle.ENQUOTER.enquote(QUERY_SERIES))
            .put(OUT_BUCKET, IdentifierEnquoterOracle.ENQUOTER.enquote(OUT_BUCKET))
            .put("start_time", IdentifierEnquoterOracle.ENQUOTER.enquote(OUT_LOW))
            .put("end_time", IdentifierEnquoterOracle.ENQUOTER.enquote(OUT_HIGH))
            .put("start_date", getTruncated(getStartDate(interval)))
            .put("end_date", getEndDate(interval))
            .put("calc_date", getCalcDate11g(interval))
            .put("current_bucket", getCalcBucket11g(interval, 1))
            .put("previous_bucket", getCalcBucket11g(interval, 0))
            .build();

    List<String> with = dataset.getQuerySpec().getWiths();
    with.add(cteSql);
    return with;
  }

  /**
   * Fills the bucket query. The dataset's own table source becomes the aliased subquery, and the
   * join is on the date field's quoted internal name.
   */
  private String getTableSource(OracleDataset dataset, List<OracleField> groupByFields, UnaryOperator<String> nameToInternalName) {
    OracleField statField = dataset.getField(parameters.getField());

    OracleField outBucketField = getStaticField(OUT_BUCKET);
    OracleField outLowField = getStaticField(OUT_LOW);
    OracleField outHighField = getStaticField(OUT_HIGH);

    return new StringTemplate(INTERVAL_BUCKET_SQL)
        .put(QUERY_SERIES, IdentifierEnquoterOracle.ENQUOTER.enquote(QUERY_SERIES))
        .put(OUT_BUCKET, IdentifierEnquoterOracle.ENQUOTER.enquote(OUT_BUCKET))
        .put("outBucket", IdentifierEnquoterOracle.ENQUOTER.enquote(outBucketField.getInternalName()))
        .put("start_time", IdentifierEnquoterOracle.ENQUOTER.enquote(OUT_LOW))
        .put("outLow", IdentifierEnquoterOracle.ENQUOTER.enquote(outLowField.getInternalName()))
        .put("end_time", IdentifierEnquoterOracle.ENQUOTER.enquote(OUT_HIGH))
        .put("outHigh", IdentifierEnquoterOracle.ENQUOTER.enquote(outHighField.getInternalName()))
        .put("outGroupBy", getOutGroupBy(groupByFields))
        .put("outStats", getOutStatistics(dataset, nameToInternalName))
        .put("fromTable", dataset.getQuerySpec().getTableSource())
        .put("baseQuery", IdentifierEnquoterOracle.ENQUOTER.enquote(QUERY_BASE))
        .put("onField", IdentifierEnquoterOracle.ENQUOTER.enquote(statField.getInternalName()))
        .put("groupBy", getRefGroupByFieldNames(groupByFields))
        .build();
  }


  /**
   * Builds one `expression as alias` entry per statistic and joins them with a leading comma, so
   * the result can follow the high column in the SELECT list.
   */
  private String getOutStatistics(OracleDataset dataset, UnaryOperator<String> nameToInternalName) {
    List<String> outStats = new ArrayList<>();
    for (Statistic s : parameters.getStatistics()) {
      String stat = "";
      // COUNT ignores the statistic's field and instead tests the key fields of the date field's
      // entity type, so joined rows whose keys are all null are not counted.
      if (s.getType() == StatisticType.COUNT) {
        EntityType<OracleField> entityType = dataset.getEntityTypeForField(dataset.getField(parameters.getField()));

        stat =
            new StringTemplate(INTERVAL_OUT_COUNT_SQL)
                .put("keys_isnull", entityType.getKeyFieldNames().stream()
                    .map(f -> IdentifierEnquoterOracle.ENQUOTER.enquote(dataset.getField(f).getInternalName()) + " IS NULL ")
                    .collect(Collectors.joining(" AND ")))
                .build();
      } else {
        // All other statistics come from `AggregateUtils`, qualified by the base query alias and
        // given the statistic's extra value.
        stat = AggregateUtils.getAggregateFunctionWithTable(dataset, s.getType(), s.getField(), QUERY_BASE, s.getValue());
      }

      outStats.add(
          new StringTemplate(INTERVAL_OUT_STAT_SQL)
              .put("stat", stat)
              .put("outStat", IdentifierEnquoterOracle.ENQUOTER.enquote(nameToInternalName.apply(s.getOutField())))
              .build());
    }
    // Two statistics give a comma followed by both entries separated by commas. No statistics give
    // an empty string, leaving no dangling comma.
    return !outStats.isEmpty() ? ", " + outStats.stream().collect(Collectors.joining(", ")) : "";
  }

  private static List<OracleField> getOutGroupByFields(List<String> groupByFields, OracleDataset dataset) {
    return groupByFields.stream().map(name -> {
      OracleField oracleField = dataset.getField(name);
      return new OracleField.Builder(name, oracleField.getType())
          .withInternalName(oracleField.getInternalName())
          .withAlias(oracleField.getAlias())
          .withRole(oracleField.getRole())
          .build();
    }).collect(Collectors.toList());
  }

  /**
   * The joining prefix puts a comma before the first name. For example, two fields yield a comma,
   * then both quoted internal names separated by a comma, ready to follow the high column.
   */
  private static String getOutGroupBy(List<OracleField> groupByFields) {
    if (!groupByFields.isEmpty()) {
      return groupByFields.stream().map(f -> IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(",", ",", ""));
    }
    return "";
  }

  /**
   * Matches on internal name against the constant. A missing entry is a programming error, so it
   * throws `IllegalStateException` rather than returning null.
   */
  private OracleField getStaticField(String name) {
    return staticFields.stream().filter(f -> name.equals(f.getInternalName())).findFirst().orElseThrow(() -> new IllegalStateException("no statistic field " + name));
  }


  /**
   * Unlike the SELECT list, the GROUP BY qualifies each name with the base query alias. An empty
   * list adds nothing, so the grouping stays bucket, low and high only.
   */
  private static String getRefGroupByFieldNames(List<OracleField> groupByFields) {
    return !groupByFields.isEmpty() ?
        ", " + groupByFields.stream().map(f -> IdentifierEnquoterOracle.ENQUOTER.enquote(QUERY_BASE) + "." + IdentifierEnquoterOracle.ENQUOTER.enquote(f.getInternalName())).collect(Collectors.joining(", ")) :
        "";
  }

  /**
   * Untruncated TIMESTAMP literal of the interval start; callers truncate it as needed.
   */
  private static String getStartDate(TimeInterval interval){
    return new StringTemplate(START_DATE).put("time", formatDateUTC(interval.getStartStamp())).build();
  }

  /**
   * The end bound is left untruncated, so the recursive stop test compares against the exact data
   * maximum at second precision.
   */
  private static String getEndDate(TimeInterval interval){
    return new StringTemplate(END_DATE).put("time", formatDateUTC(interval.getStopStamp())).build();
  }

  /**
   * Truncates the start first and then adds one step, giving the first bucket's end in the 12c
   * form.
   */
  private String getCalcDate(TimeInterval interval) {
    String dateValue = getTruncated(new StringTemplate(START_DATE).put("time", formatDateUTC(interval.getStartStamp())).build());
    return new StringTemplate(CALC_DATE)
        .put("step", OracleTimeIntervalService.getStep(parameters.getTimeIntervalType(), step))
        .put("time", dateValue)
        .build();
  }

  private String getCalcDateRecursive() {
    return new StringTemplate(ADD_DATE_RECURSIVE)
        .put("step", OracleTimeIntervalService.getStep(parameters.getTimeIntervalType(), step))
        .put("time_series", IdentifierEnquoterOracle.ENQUOTER.enquote(QUERY_SERIES))
        .put("end_time", IdentifierEnquoterOracle.ENQUOTER.enquote(OUT_HIGH))
        .build();
  }

  /**
   * Unlike the 12c form, truncation wraps the whole sum of start plus step. The offset chooses
   * which bucket bound `getStep11g` produces.
   */
  private String getCalcBucket11g(TimeInterval interval, int offset) {
    String stepString = OracleTimeIntervalService.getStep11g(parameters.getTimeIntervalType(), offset, step, false);
    String startDate = getStartDate(interval);
    return getTruncated(startDate + " + " + stepString);
  }

  private String getCalcDate11g(TimeInterval interval) {
    String stepString = OracleTimeIntervalService.getStep11g(parameters.getTimeIntervalType(), 0, step, true);
    String startDate = getStartDate(interval);
    return getTruncated(startDate + " + " + stepString);
  }

  /**
   * Truncation granularity follows the chosen interval type.
   */
  private String getTruncated(String dateValue) {
    return OracleTimeIntervalService.getTruncated(parameters.getTimeIntervalType(), dateValue);
  }

  /*
    Formats the timestamp in UTC for use in a TIMESTAMP literal.
  */
  private static String formatDateUTC(Timestamp timeStamp) {
    // A new formatter per call means no `SimpleDateFormat`, which is not thread-safe, is shared.
    // `Locale.US` keeps the digits ASCII, and milliseconds are dropped.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(timeStamp);
  }

}
