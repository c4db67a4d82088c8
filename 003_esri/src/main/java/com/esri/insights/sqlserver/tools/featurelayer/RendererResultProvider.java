/*
 * Builds SQL Server queries from string templates to compute a dataset field's classification
 * statistics, frequency records or unique-value counts, and turns the result sets into renderer
 * records. Each public method resolves the requested field names to dataset fields, asks the
 * dataset for an entity type and base query over only those fields, and fills a template with the
 * enquoted internal names and the base query's table source. The built SQL is wrapped with the
 * base specification and run through the runner with the cancellation service. The map helpers
 * return the same template objects held in fields, so each call fills placeholders on templates
 * shared by all calls on one instance.
 */
package com.esri.insights.sqlserver.tools.featurelayer;

import com.esri.common.renderer.data.ClassFreqRecord;
import com.esri.common.renderer.data.ClassUniqueValRecord;
import com.esri.common.renderer.data.ClassificationStatistics;
import com.esri.common.renderer.esriClassificationType;
import com.esri.common.renderer.esriNormalizationType;
import com.esri.insights.RendererQueryResultProvider;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static com.esri.insights.sqlserver.IdentifierEnquoterMSSQL.ENQUOTER;
import static java.util.stream.Collectors.joining;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

/**
 * Class encapsulating the logic/queries for (getting) the statistics or frequency records
 * or unique values, based on the normalization & classification type.
 */


public class RendererResultProvider implements RendererQueryResultProvider {

  private final SQLServerSQLRunner runner;
  private final SqlServerDataset dataset;
  private final CancellationService cancellationService;

  /**
   * Casting to DECIMAL(38,8) before aggregating keeps avg and stdev fractional for integer
   * columns, where SQL Server's AVG would otherwise return an integer.
   */
  private final StringTemplate statsByNothing = new StringTemplate("SELECT min(CAST(${classificationField} AS DECIMAL(38,8))) AS min, max(CAST(${classificationField} AS DECIMAL(38,8))) AS max, sum(CAST(${classificationField} AS DECIMAL(38,8))) AS sum, avg(CAST(${classificationField} AS DECIMAL(38,8))) AS avg, stdev(CAST(${classificationField} AS DECIMAL(38,8))) AS stddev FROM (${baseQuery}) b ");
  /**
   * nullif turns zeros into NULL so LOG10 is never given 0, and the aggregates skip those NULLs;
   * for values 10, 0 and 100 the logs are 1 and 2, giving min 1, max 2, sum 3 and avg 1.5.
   */
  private final StringTemplate statsByLog = new StringTemplate("SELECT min(LOG10(nullif(${classificationField}, 0))) AS min, max(LOG10(nullif(${classificationField}, 0))) AS max, sum(LOG10(nullif(${classificationField}, 0))) AS sum, avg(LOG10(nullif(${classificationField}, 0))) AS avg, stdev(LOG10(nullif(${classificationField}, 0))) AS stddev FROM (${baseQuery}) b ");
  /**
   * nullif on the divisor makes rows with a zero normalization value NULL, so they drop out of
   * every aggregate; for example 50/200 gives 0.25 while 30/0 is skipped.
   */
  private final StringTemplate statsByField = new StringTemplate("SELECT min(CAST(${classificationField} AS DECIMAL(38,8))/nullif(${normalizationField}, 0)) AS min, max(CAST(${classificationField} AS DECIMAL(38,8))/nullif(${normalizationField}, 0)) AS max, sum(CAST(${classificationField} AS DECIMAL(38,8))/nullif(${normalizationField}, 0)) AS sum, avg(CAST(${classificationField} AS DECIMAL(38,8))/nullif(${normalizationField}, 0)) AS avg, stdev(CAST(${classificationField} AS DECIMAL(38,8))/nullif(${normalizationField}, 0)) AS stddev FROM (${baseQuery}) b ");
  /**
   * min, max, avg and stddev are scaled to percent of the column total, while sum stays the raw
   * total; for values 10, 30 and 60 the total is 100, giving min 10, max 60, avg 33.33 and sum
   * 100.
   */
  private final StringTemplate statsByPercentOfTotal = new StringTemplate("SELECT (min(CAST(${classificationField} AS DECIMAL(38,8))) * 100) / sum(${classificationField}) AS min, (max(CAST(${classificationField} AS DECIMAL(38,8))) * 100) / sum(${classificationField}) AS max, sum(CAST(${classificationField} AS DECIMAL(38,8))) AS sum, (avg(CAST(${classificationField} AS DECIMAL(38,8))) * 100) / sum(${classificationField}) AS avg, (stdev(CAST(${classificationField} AS DECIMAL(38,8))) * 100) / sum(${classificationField}) AS stddev FROM (${baseQuery}) b ");

  /**
   * Built anew on each call; a normalization type that is not put here makes the lookup return
   * null, which the callers report as invalid parameters.
   */
  private EnumMap<esriNormalizationType, StringTemplate> statisticsByNormalizationType() {
    EnumMap<esriNormalizationType, StringTemplate> map = new EnumMap<>(esriNormalizationType.class);
    map.put(esriNormalizationType.esriNormalizeByField, statsByField);
    map.put(esriNormalizationType.esriNormalizeByLog, statsByLog);
    map.put(esriNormalizationType.esriNormalizeByNothing, statsByNothing);
    map.put(esriNormalizationType.esriNormalizeByPercentOfTotal, statsByPercentOfTotal);
    return map;
  }

  /**
   * Groups by the raw value, so each distinct value becomes one record with its row count, ordered
   * ascending.
   */
  private final StringTemplate freqByNothing = new StringTemplate("SELECT CAST(${classificationField} AS DECIMAL(38,8)) AS \"value\",  count(*) AS \"count\" FROM (${baseQuery}) b GROUP BY ${classificationField} ORDER BY ${classificationField} ");
  /**
   * Zero and NULL values are filtered out, as the aggregates in statsByLog skip them, so no NULL
   * group is returned.
   */
  private final StringTemplate freqByLog = new StringTemplate("SELECT LOG10(nullif(${classificationField}, 0)) AS \"value\", count(*) AS \"count\" FROM (${baseQuery}) b WHERE ${classificationField} <> 0 GROUP BY LOG10(nullif(${classificationField}, 0)) ORDER BY LOG10(nullif(${classificationField}, 0)) ");
  /**
   * Groups by the same ratio expression it selects, so the value and the grouping agree and rows
   * with a zero divisor fall into a single NULL ratio group.
   */
  private final StringTemplate freqByField = new StringTemplate("SELECT CAST(${classificationField} AS DECIMAL(38,8))/nullif(${normalizationField}, 0) as \"value\",  count(*) AS \"count\" FROM (${baseQuery}) b GROUP BY     CAST(${classificationField} AS DECIMAL(38,8))/nullif(${normalizationField}, 0) ORDER BY     CAST(${classificationField} AS DECIMAL(38,8))/nullif(${normalizationField}, 0) ");
  /**
   * The inner sum totals each group and the windowed sum over those group totals yields the grand
   * total; for values 10, 10 and 30 the total is 50, so value 10 gives 20 with percentage 40 and
   * value 30 gives 60 with percentage 60.
   */
  private final StringTemplate freqByPercentOfTotal = new StringTemplate("SELECT (${classificationField} * 100) / sum(sum(${classificationField})) OVER () AS \"value\",  count(*) AS \"count\", (${classificationField} * 100) / sum(sum(${classificationField})) OVER () * count(${classificationField}) AS \"percentage\" FROM (${baseQuery}) b GROUP BY ${classificationField} ORDER BY ${classificationField} ");

  private EnumMap<esriNormalizationType, StringTemplate> freqQueriesByNormalizationType() {
    EnumMap<esriNormalizationType, StringTemplate> map = new EnumMap<>(esriNormalizationType.class);
    map.put(esriNormalizationType.esriNormalizeByField, freqByField);
    map.put(esriNormalizationType.esriNormalizeByLog, freqByLog);
    map.put(esriNormalizationType.esriNormalizeByNothing, freqByNothing);
    map.put(esriNormalizationType.esriNormalizeByPercentOfTotal, freqByPercentOfTotal);
    return map;
  }

  public RendererResultProvider(SQLServerSQLRunner runner, SqlServerDataset dataset, CancellationService cancellationService) {
    this.runner = runner;
    this.dataset = dataset;
    this.cancellationService = cancellationService;
  }

  @Override
  /**
   * Returns the {@link ClassificationStatistics} for the given classification  field & normalization type.
   * The values of statisticsByNormalizationType() are used to build the {@link QuerySpecification} and send the stats query request
   *
   */
  public ClassificationStatistics classificationStatistics(esriClassificationType esriClassificationType, esriNormalizationType esriNormalizationType,
                                                           String normalizationField, String classificationField) {
    // get data for all involved columns
    Set<String> fieldNames = Sets.newHashSet(classificationField);
    // The normalization field joins the set only when given, and the set drops it if it names the
    // classification field again.
    if (isNotEmpty(normalizationField)) {
      fieldNames.add(normalizationField);
    }
    Set<SqlServerField> fields = fieldNames.stream().map(dataset::getField).collect(Collectors.toSet());
    // The entity type and base query are derived from just the involved fields, so the subquery
    // exposes the columns the template refers to.
    EntityType<SqlServerField> entityType = dataset.getEntityTypeForFields(fields);
    QuerySpecification baseQuery = dataset.getQuerySpec(entityType, fields);

    // build query based on template
    StringTemplate template = statisticsByNormalizationType().get(esriNormalizationType);
    // The templates expect internal column names, so the display names passed in are swapped for
    // the dataset fields' internal names before enquoting.
    if (template != null) {
      normalizationField = isNotEmpty(normalizationField) ? dataset.getField(normalizationField).getInternalName() : "";
      classificationField = classificationField == null ? "" : dataset.getField(classificationField).getInternalName();

      template
          .put("classificationField", ENQUOTER.enquote(classificationField))
          .put("normalizationField", ENQUOTER.enquote(normalizationField))
          .put("baseQuery", baseQuery.getTableSource());
      QuerySpecification query = QuerySpecification.newInstance(template.build(), baseQuery);
      // An aggregate query without GROUP BY always returns exactly one row, even over empty input,
      // so the first row is read without checking; on empty input each aggregate is NULL and
      // getDouble reads it as 0.
      return runner.query(query, rs -> {
        rs.next();
        return new ClassificationStatistics(rs.getDouble("min"),
            rs.getDouble("max"),
            rs.getDouble("sum"),
            rs.getDouble("avg"),
            rs.getDouble("stddev"));
      }, cancellationService);
    } else {
      throw InsightsException.invalidParameters("unknown normalizationType");
    }
  }

  /**
   * Returns the {@link List<ClassFreqRecord>} for the normalized data
   * <p>
   * We use the values of {@link #freqQueriesByNormalizationType()}
   * to build the {@link QuerySpecification} and get the frequency query request
   */
  @Override
  public List<ClassFreqRecord> classificationFrequency(esriNormalizationType normalizationType, String normalizationField, String classificationField) {
    // get data for all involved columns
    Set<String> fieldNames = Sets.newHashSet(classificationField);
    // Resolves fields exactly as classificationStatistics does, so both queries run over the same
    // base subquery.
    if (isNotEmpty(normalizationField)) {
      fieldNames.add(normalizationField);
    }
    Set<SqlServerField> fields = fieldNames.stream().map(dataset::getField).collect(Collectors.toSet());
    EntityType<SqlServerField> entityType = dataset.getEntityTypeForFields(fields);
    QuerySpecification baseQuery = dataset.getQuerySpec(entityType, fields);

    // build query based on template
    StringTemplate template = freqQueriesByNormalizationType().get(normalizationType);
    if (template != null) {
      normalizationField = isNotEmpty(normalizationField) ? dataset.getField(normalizationField).getInternalName() : "";
      classificationField = classificationField == null ? "" : dataset.getField(classificationField).getInternalName();

      template
          .put("classificationField", ENQUOTER.enquote(classificationField))
          .put("normalizationField", ENQUOTER.enquote(normalizationField))
          .put("baseQuery", baseQuery.getTableSource());
      QuerySpecification query = QuerySpecification.newInstance(template.build(), baseQuery);
      // The transformer is given the normalization type because only the percent-of-total query
      // returns a percentage column.
      return runner.query(query, new ClassFreqRecordTransformer(normalizationType), cancellationService);
    } else {
      throw InsightsException.invalidParameters("unknown normalizationType");
    }
  }

  /**
   * Returns the {@link List<ClassUniqueValRecord>} for the field params
   */
  @Override
  public List<ClassUniqueValRecord> classificationUniqueValues(final String[] uniqueValueFields) {
    // LinkedHashSet keeps the caller's field order, which matters because UniqueValueTransformer
    // reads the grouped values by column position.
    Set<SqlServerField> fields = Arrays.asList(uniqueValueFields).stream()
        .map(dataset::getField)
        .collect(Collectors.toCollection(LinkedHashSet::new));
    EntityType<SqlServerField> entityType = dataset.getEntityTypeForFields(fields);
    QuerySpecification baseQuery = dataset.getQuerySpec(entityType, fields);
    // Rows come back with the most frequent value combinations first, and ties are broken by the
    // values themselves so the order is stable.
    StringTemplate template = new StringTemplate("SELECT ${uniqueValues}, COUNT(*) AS count FROM (${baseQuery}) b GROUP BY ${uniqueValues} ORDER BY count DESC, ${uniqueValues} ")
        .put("uniqueValues", fields.stream()
            .map(SqlServerField::getInternalName)
            .map(ENQUOTER::enquote)
            .collect(joining(", ")))
        .put("baseQuery", baseQuery.getTableSource());
    QuerySpecification query = QuerySpecification.newInstance(template.build(), baseQuery);
    return runner.query(query, new UniqueValueTransformer(uniqueValueFields), cancellationService);
  }

  /**
   * Turns each frequency row into a record of value, count and, when available, percentage.
   */
  static class ClassFreqRecordTransformer implements SQLRunner.ResultSetTransformer<List<ClassFreqRecord>> {

    private final esriNormalizationType normalizationType;

    public ClassFreqRecordTransformer(esriNormalizationType normalizationType) {
      this.normalizationType = normalizationType;
    }

    @Override
    public List<ClassFreqRecord> get(ResultSet rs) throws SQLException {
      List<ClassFreqRecord> records = new ArrayList<>();
      while (rs.next()) {
        // Only the percent-of-total query selects a percentage column; the other types record NaN
        // rather than reading a column that is not there.
        if (normalizationType.equals(esriNormalizationType.esriNormalizeByPercentOfTotal)) {
          records.add(new ClassFreqRecord(rs.getDouble("value"), rs.getLong("count"), rs.getDouble("percentage")));
        } else {
          records.add(new ClassFreqRecord(rs.getDouble("value"), rs.getLong("count"), Double.NaN));
        }
      }
      return records;
    }
  }

  static class UniqueValueTransformer implements SQLRunner.ResultSetTransformer<List<ClassUniqueValRecord>> {
    private final String[] uniqueValueFields;

    public UniqueValueTransformer(String[] uniqueValueFields) {
      // The array is cloned so changes the caller makes to it afterwards cannot change how many
      // columns are read.
      this.uniqueValueFields = uniqueValueFields.clone();
    }

    @Override
    public List<ClassUniqueValRecord> get(ResultSet resultSet) throws SQLException {
      List<ClassUniqueValRecord> records = new ArrayList<>();
      while (resultSet.next()) {
        // JDBC columns are 1-based and the grouped values lead the select list; with two fields,
        // columns 1 and 2 hold the values and the count follows them, read by its label below.
        Object[] values = new Object[uniqueValueFields.length];
        for (int i = 0; i < uniqueValueFields.length; i++) {
          values[i] = resultSet.getObject(i + 1);
        }
        long frequency = resultSet.getLong("count");
        records.add(new ClassUniqueValRecord(frequency, values));
      }
      return records;
    }
  }
}
