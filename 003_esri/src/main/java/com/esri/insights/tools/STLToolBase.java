/*
 * Runs a seasonal-trend decomposition on a time series and returns it as a dataset whose query is
 * built entirely from literal values. execute takes the decomposition and first timestamp from
 * STLToolService. createSTLDataset builds one SELECT per point, joins them with UNION ALL, wraps
 * that in an outer select adding date-part columns, and passes the result to createDataset.
 * Subclasses supply the fields, the float type, quoting, date-part SQL and the dataset, and can
 * override the select clause, the timestamp conversion and per-row casting for their SQL dialect.
 */
package com.esri.insights.tools;

import com.esri.insights.analysis.TimeseriesUtil;
import com.esri.insights.analysis.stl.SeasonalTrendLoess;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.api.analysis.STLParameters;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.jdbc.SQLRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public abstract class STLToolBase<F extends InternalField, D extends Dataset<F>, R extends SQLRunner>
    implements Tool {
  private static final String SELECT_CONSTANT_SQL = "SELECT ${columns}";
  /**
   * Timestamps are epoch milliseconds; dividing by 1000.0 keeps the fraction, so 1500 becomes 1.5
   * seconds.
   */
  private static final String TIMESTAMP_FROM_MILLISECONDS = "to_timestamp(${ts}/1000.0)";

  protected final Dataset<? extends Field> timeseriesDS;
  protected final STLParameters.Params params;
  protected final R sqlRunner;
  protected final String connectorId;

  protected STLToolBase(
      Dataset<? extends Field> timeseriesDS, STLParameters parameters, R sqlRunner, String connectorId) {
    this.timeseriesDS = timeseriesDS;
    this.params = parameters.getParams();
    this.sqlRunner = sqlRunner;
    this.connectorId = connectorId;
  }

  @Override
  public void execute(
      ResultReceiver resultReceiver,
      ToolServices toolServices,
      CancellationService cancellationService) {
    STLToolService.STLResult stlResult =
        STLToolService.calculateDecomposition(
            timeseriesDS,
            toolServices.getQueryServiceProvider(),
            params,
            cancellationService);

    // call create dataset
    SeasonalTrendLoess.Decomposition stlR = stlResult.getDecomposition();
    long firstTimestamp = stlResult.getFirstTimestamp();
    D finalDataset = createSTLDataset(stlR, firstTimestamp);
    resultReceiver.update(finalDataset);
  }

  private D createSTLDataset(SeasonalTrendLoess.Decomposition stlResult, long firstTimestamp) {
    // The names and colTypes are matched by index: id is INT, the five series are DOUBLE and ts is
    // DATE.
    String[] colNames =
        new String[] {
          STLToolService.OUT_KEY,
          STLToolService.OUT_RAW,
          STLToolService.OUT_SEASONAL,
          STLToolService.OUT_TREND,
          STLToolService.OUT_REMAINDER,
          STLToolService.OUT_SEASONALADJ,
          STLToolService.OUT_TS
        };
    FieldType[] colTypes =
        new FieldType[] {
          FieldType.INT,
          FieldType.DOUBLE,
          FieldType.DOUBLE,
          FieldType.DOUBLE,
          FieldType.DOUBLE,
          FieldType.DOUBLE,
          FieldType.DATE,
        };
    List<F> dsFields = buildDataSetFields(colNames, colTypes);
    // The date-part columns are the built fields whose role is a date part, computed in the outer
    // select over the constant rows.
    String dsQuery =
        createDatasetQuery(createQuerySource(stlResult, firstTimestamp, dsFields), getDateParts(dsFields));
    // The key is the id column, and the name prefix is combined with the source dataset's name by
    // createDataset.
    return createDataset(
        "STL - ",
        new EntityType<>(Collections.singletonList(STLToolService.OUT_KEY), dsFields),
        dsQuery,
        timeseriesDS.getName(),
        connectorId);
  }

  private static boolean isNull(double x) {
    // NaN and both infinities are emitted as SQL NULL.
    return Double.isNaN(x) || Double.isInfinite(x);
  }

  private String createDatasetQuery(String selectConstantSource, List<F> dateParts) {
    String datePartSql = createDatePartsSql(dateParts);
    // For example "SELECT s.*, <date parts> FROM (<union of rows>) s ".
    return String.format("SELECT s.*, %s FROM (%s) s ", datePartSql, selectConstantSource);
  }

  private String createQuerySource(
      SeasonalTrendLoess.Decomposition r, long firstTimestamp, List<F> dsFields) {
    // The loop runs to raw.length, so the other arrays are read at the same indexes.
    double[] raw = r.getRaw();
    double[] seasonal = r.getSeasonal();
    double[] trend = r.getTrend();
    double[] remainder = r.getRemainder();

    List<String> rows = new ArrayList<>();

    // Only the first row carries column aliases and explicit float casts, since a UNION ALL takes
    // its column names from the first SELECT; later rows are positional.
    String values =
        new StringTemplate(
                "1 AS ${idCol}, ${raw} AS ${rawCol}, ${seasonal} AS ${seaCol}, ${trend} AS ${trendCol}, ${remainder} AS ${remainCol}, ${seasonalAdj} AS ${adjCol}, ${ts} AS ${tsCol}")
            .put("raw", creatCastFloatSql(raw[0]))
            .put("seasonal", creatCastFloatSql(seasonal[0]))
            .put("trend", creatCastFloatSql(trend[0]))
            .put("remainder", creatCastFloatSql(remainder[0]))
            .put("seasonalAdj", creatCastFloatSql(trend[0] + remainder[0]))
            .put("ts", createTimestampSql(firstTimestamp))
            .put("idCol", getColumnAlias(STLToolService.OUT_KEY, dsFields))
            .put("rawCol", getColumnAlias(STLToolService.OUT_RAW, dsFields))
            .put("seaCol", getColumnAlias(STLToolService.OUT_SEASONAL, dsFields))
            .put("trendCol", getColumnAlias(STLToolService.OUT_TREND, dsFields))
            .put("remainCol", getColumnAlias(STLToolService.OUT_REMAINDER, dsFields))
            .put("adjCol", getColumnAlias(STLToolService.OUT_SEASONALADJ, dsFields))
            .put("tsCol", getColumnAlias(STLToolService.OUT_TS, dsFields))
            .build();
    rows.add(createSelectConstantSql(values));
    // Timestamps are not read from the input; each row steps one interval past the previous, so
    // row i is i steps after firstTimestamp.
    long previousTimestamp = firstTimestamp;
    for (int i = 1; i < raw.length; i++) {
      long timestamp =
          TimeseriesUtil.getNextTimestamp(previousTimestamp, params.getTimeIntervalType());
      previousTimestamp = timestamp;
      values =
          new StringTemplate("${id}, ${raw}, ${seasonal}, ${trend}, ${remainder}, ${seasonalAdj}, ${ts}")
              .put("id", i + 1)
              .put("raw", insertNumericValue(raw[i]))
              .put("seasonal", insertNumericValue(seasonal[i]))
              .put("trend", insertNumericValue(trend[i]))
              .put("remainder", insertNumericValue(remainder[i]))
              .put("seasonalAdj", insertNumericValue(trend[i] + remainder[i]))
              .put("ts", createTimestampSql(timestamp))
              .build();
      rows.add(createSelectConstantSql(values));
    }
    // A single point yields just the first SELECT, with no UNION.
    return String.join(" UNION ALL ", rows);
  }

  private String getColumnAlias(String name, List<F> fields) {
    // Throws when no field has the given display name.
    return getEnquoter().enquote(STLToolService.getInternalName(name, fields));
  }

  private List<F> getDateParts(List<F> fields) {
    return fields.stream()
        .filter(f -> f.getRole() != null && f.getRole().isDatePart())
        .collect(Collectors.toList());
  }

  private String createSelectConstantSql(String columns) {
    return new StringTemplate(getSelectConstantClause()).put("columns", columns).build();
  }

  private String createTimestampSql(long timestamp) {
    return new StringTemplate(getTimestampFromMillisFunc()).put("ts", timestamp).build();
  }

  private String insertNumericValue(double val) {
    // By default only the first row is cast, and later rows are bare numbers.
    return castOnAllRows() ? creatCastFloatSql(val) : getNumericValue(val);
  }

  /**
   * For example 2.5 gives "2.5" and NaN gives "NULL"; large magnitudes come out in Java exponent
   * form such as "1.0E10".
   */
  private static String getNumericValue(double val) {
    if (isNull(val)) {
      return "NULL";
    }
    return String.valueOf(val);
  }

  /**
   * A missing value becomes "CAST(NULL AS <type>)", so the first row still fixes a float column
   * type.
   */
  private String creatCastFloatSql(Double value) {
    return new StringTemplate("CAST(${value} AS ${type})")
        .put("value", getNumericValue(value))
        .put("type", getFloatType())
        .build();
  }

  protected abstract List<F> buildDataSetFields(String[] names, FieldType[] types);

  protected abstract D createDataset(
      String namePrefix, EntityType<F> entityType, String query, String sourceName, String connectorId);

  protected abstract String getFloatType();

  protected abstract IdentifierEnquoter getEnquoter();

  protected abstract String createDatePartsSql(List<F> dateParts);

  protected String getSelectConstantClause() {
    return SELECT_CONSTANT_SQL;
  }

  protected String getTimestampFromMillisFunc() {
    return TIMESTAMP_FROM_MILLISECONDS;
  }

  protected boolean castOnAllRows() {
    return false;
  }
}
