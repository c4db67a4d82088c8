/*
 * Computes an equal-width histogram of one numeric field entirely in SQL. execute asks
 * getResultQuerySpec for a query that yields one row per bucket, with the bucket number, its low
 * and high bounds and its count. It wraps that query as the source of a new dataset with four
 * matching fields keyed on the bucket and hands the dataset to the result receiver. The histogram
 * query is not run here; it only becomes the source of the returned dataset.
 */
package com.esri.insights.connector.jdbc.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.HistogramParameters;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dataset.source.SourceSqlJDBC;
import com.esri.insights.connector.jdbc.dialect.SQLClause;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.services.HistogramService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class HistogramTool implements Tool {

  /**
   * Keys for the template placeholders and, once enquoted, the column aliases of the histogram
   * query; BUCKET, LOW, HIGH and STATISTICS must stay equal to the field names built in
   * createHistogramFields, or the fields won't match the query's columns.
   */
  public static final String BASE = "base";
  public static final String BUCKET = "bucket";
  public static final String LOW = "low";
  public static final String HIGH = "high";
  public static final String STATISTICS = "freq";
  public static final String GMIN = "globalMin";
  public static final String GMAX = "globalMax";

  private final DatasetJDBC dataset;
  private final HistogramParameters params;
  private final SQLDialect sqlDialect;
  private final HistogramService histogramService;

  public HistogramTool(DatasetJDBC dataset,
                       HistogramParameters params,
                       SQLDialect sqlDialect,
                       HistogramService histogramService) {
    this.dataset = dataset;
    this.params = params;
    this.sqlDialect = sqlDialect;
    this.histogramService = histogramService;
  }

  @Override
  public void execute(ResultReceiver resultReceiver,
                      ToolServices toolServices,
                      CancellationService cancellationService) {

    QuerySpecification querySpec = getResultQuerySpec();
    List<FieldJDBC> fields = createHistogramFields();

    // The bucket number is the key, because the query returns exactly one row per bucket.
    EntityType<FieldJDBC> resultEntity = new EntityType<>(Collections.singletonList(BUCKET), fields);
    // The source is given the internal names of the same four fields, in the order bucket, low,
    // high, freq.
    List<String> columns =
      fields.stream().map(FieldJDBC::getInternalName).collect(Collectors.toList());
    SourceSqlJDBC source = new SourceSqlJDBC(querySpec, columns, dataset.getSource());
    // Name, connector id and state are copied from the input dataset; only the entity type and the
    // source are new.
    DatasetJDBC result = new DatasetJDBC.Builder()
            .withName(dataset.getName())
            .withConnectorId(dataset.getConnectorId())
            .withEntityTypes(Collections.singletonList(resultEntity))
            .withState(dataset.getState())
            .withSource(source)
            .build();
    resultReceiver.update(result);
  }

  /**
   * Bucket and freq are whole numbers, while the bounds are fractions of the measure's range, so
   * they are doubles.
   */
  private static List<FieldJDBC> createHistogramFields() {
    FieldJDBC fieldBucket = new FieldJDBC.Builder<>("bucket", FieldType.INT).build();
    FieldJDBC fieldLow = new FieldJDBC.Builder<>("low", FieldType.DOUBLE).build();
    FieldJDBC fieldHigh = new FieldJDBC.Builder<>("high", FieldType.DOUBLE).build();
    FieldJDBC fieldStatistics = new FieldJDBC.Builder<>("freq", FieldType.INT).build();

    return Arrays.asList(fieldBucket, fieldLow, fieldHigh, fieldStatistics);
  }

  /**
   * Builds the query that splits the measure's range into equal-width buckets and counts the
   * values in each; the number of buckets is detected when the parameters don't give one.
   */
  private QuerySpecification getResultQuerySpec() {

    // Its table source is substituted as rawData three times, so the source is read for the bucket
    // bounds, again for the bounds used in counting, and once more for the values themselves.
    QuerySpecification sourceQuery = dataset.getQuerySpecification(sqlDialect.getIdentifierEnquoter());

    String measure = sqlDialect.enquote(dataset.getField(params.getParams().getField()).getInternalName());
    // The bin count is later inserted as a double (4 becomes 4.0), so the SQL division (max -
    // min)/n is not an integer division when the measure is an integer column.
    Number bins = params.getParams().getBins() == null
      ? histogramService.detectNumberBins(measure, sourceQuery)
      : params.getParams().getBins();

    // Generates the bucket numbers as constant rows; bins = 3 gives selects of 1, 2 and 3 AS
    // bucket joined by UNION ALL. Cross joining them with the one-row min/max subquery gives one
    // row per bucket.
    String allBuckets = IntStream.range(1, bins.intValue() + 1)
            .mapToObj(bin -> sqlDialect.createSql(SQLClause.SELECT_CONSTANT,
                    Map.of("columns", bin + " AS " + sqlDialect.enquote(BUCKET))))
            .collect(Collectors.joining(" UNION ALL "));

    // Bucket i spans min + (i-1)*(max-min)/n to min + i*(max-min)/n; with min 0, max 10 and n 4,
    // bucket 2 spans 2.5 to 5.0. Every bucket except the last is half-open [low, high), so a value
    // on a shared edge counts once. The last bucket is closed at globalMax, so the maximum is
    // counted. When max equals min, every value goes to bucket 1. Null measures fail every
    // comparison and are not counted. The LEFT JOIN keeps buckets that have no values, and
    // COALESCE turns their missing count into 0.
    String histQuery = new StringTemplate("SELECT b.${bucket},b.${low},b.${high},${coalesce_freq} AS ${freq} FROM " +
            "(SELECT s1.${bucket}, " +
            " s2.${globalMin} + (s1.${bucket} - 1)*(s2.${globalMax} - s2.${globalMin})/${numberBuckets} AS ${low}, " +
            "  s2.${globalMin} + s1.${bucket}*(s2.${globalMax} - s2.${globalMin})/${numberBuckets} AS ${high} " +
            "  FROM (${allBuckets}) s1, " +
            " (SELECT ${minMeasure} AS ${globalMin},${maxMeasure} AS ${globalMax} FROM (${rawData}) p) s2) b " +
            "LEFT JOIN (SELECT ${bucket},${low},${high},${freq} FROM " +
            "(SELECT t1.${bucket},${low},${high}, COUNT(*) AS ${freq} FROM " +
            "(SELECT s1.${bucket},s2.${globalMin},s2.${globalMax}, " +
            "  s2.${globalMin} + (s1.${bucket} - 1)*(s2.${globalMax} - s2.${globalMin})/${numberBuckets} AS ${low}, " +
            "  s2.${globalMin} + s1.${bucket}*(s2.${globalMax} - s2.${globalMin})/${numberBuckets} AS ${high} " +
            "  FROM (${allBuckets}) s1, " +
            "  (SELECT ${minMeasure} AS ${globalMin},${maxMeasure} AS ${globalMax} FROM (${rawData}) p) s2) t1,(SELECT ${measure} FROM (${rawData}) p) t2 " +
            "WHERE ((t2.${measure} >= t1.${low} AND t2.${measure} < t1.${high})" +
            "      AND (t1.${globalMax} <> t1.${globalMin} AND t1.${bucket} < ${numberBuckets})) " +
            "  OR ((t2.${measure} >= t1.${low} AND t2.${measure} <= t1.${globalMax})" +
            "       AND (t1.${globalMax} <> t1.${globalMin} AND t1.${bucket} = ${numberBuckets})) " +
            "  OR ((t2.${measure} >= t1.${low} AND t2.${measure} <= t1.${globalMax})" +
            "       AND (t1.${globalMax} = t1.${globalMin} AND t1.${bucket} = 1))" +
            "GROUP BY t1.${bucket},${low},${high},t1.${globalMax},t1.${globalMin}) t) assmt " +
            "ON assmt.${bucket} = b.${bucket}")
            .put(BUCKET, sqlDialect.enquote(BUCKET))
            .put(LOW, sqlDialect.enquote(LOW))
            .put(HIGH, sqlDialect.enquote(HIGH))
            .put(STATISTICS, sqlDialect.enquote(STATISTICS))
            .put(GMIN, sqlDialect.enquote(GMIN))
            .put(GMAX, sqlDialect.enquote(GMAX))
            .put("coalesce_freq", sqlDialect.getFunction(SQLFunctionName.COALESCE).translate(sqlDialect.enquote(STATISTICS), 0))
            .put("minMeasure", sqlDialect.getFunction(SQLFunctionName.MIN).translate(String.format("p.%s", measure)))
            .put("maxMeasure", sqlDialect.getFunction(SQLFunctionName.MAX).translate(String.format("p.%s", measure)))
            .put("numberBuckets", bins.doubleValue())
            .put("measure", measure)
            .put("allBuckets", allBuckets)
            .put("rawData", sourceQuery.getTableSource())
            .build();

    return QuerySpecification.newInstance(histQuery, sourceQuery);
  }

}
