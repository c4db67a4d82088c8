/*
 * Runs the SQL behind renderer classification for a JDBC dataset: summary statistics, value
 * frequencies and unique-value counts over chosen fields. RendererResultProvider turns dialect
 * function translations into SQL text that still holds ${...} placeholders. It picks a template
 * per normalization type, fills in enquoted internal field names and the dataset's base query, and
 * hands the finished query to the SQLRunner with its cancellation service. The two transformer
 * classes turn the resulting rows into ClassFreqRecord and ClassUniqueValRecord lists, reading
 * columns by the aliases and positions those queries define.
 */
package com.esri.insights.connector.jdbc.tools.toolutils;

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
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.dialect.SQLParameterType;
import com.esri.insights.jdbc.SQLRunner;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public interface GenerateRendererUtils {
  /**
   * Converts grouped rows into unique-value records: the first N columns, N being the number of
   * requested fields, are read by position as the value tuple, and the frequency comes from the
   * column aliased count.
   */
  class UniqueValueTransformerJDBC implements SQLRunner.ResultSetTransformer<List<ClassUniqueValRecord>> {

    private final String[] uniqueValueFieldsJDBC;

    public UniqueValueTransformerJDBC(String[] uniqueValueFieldsJDBC) {
      // The array is cloned, so later changes to the caller's array cannot alter the column count
      // used when reading rows.
      this.uniqueValueFieldsJDBC = uniqueValueFieldsJDBC.clone();
    }

    @Override
    public List<ClassUniqueValRecord> get(ResultSet resultSet) throws SQLException {
      List<ClassUniqueValRecord> valueRecords = new ArrayList<ClassUniqueValRecord>();
      while (resultSet.next()) {
        Object[] uniqueValues = new Object[uniqueValueFieldsJDBC.length];
        for (int i = 0; i < uniqueValueFieldsJDBC.length; i++) {
          // JDBC columns are 1-based, so field i is read from column i + 1; this relies on the
          // query selecting the grouped fields first and in request order.
          uniqueValues[i] = resultSet.getObject(i + 1);
        }
        long frequency = resultSet.getLong("count");
        valueRecords.add(new ClassUniqueValRecord(frequency, uniqueValues));
      }
      return valueRecords;
    }
  }

  class ClassFreqRecordTransformerJDBC implements SQLRunner.ResultSetTransformer<List<ClassFreqRecord>> {

    private final esriNormalizationType normalizationTypeJDBC;

    ClassFreqRecordTransformerJDBC(esriNormalizationType normalizationTypeJDBC) {
      this.normalizationTypeJDBC = normalizationTypeJDBC;
    }

    @Override
    public List<ClassFreqRecord> get(ResultSet rs) throws SQLException {
      List<ClassFreqRecord> freqRecords = new ArrayList<ClassFreqRecord>();
      while (rs.next()) {
        // Only the percent-of-total query selects a percentage column, so every other
        // normalization type stores NaN and never reads that column.
        if (normalizationTypeJDBC == esriNormalizationType.esriNormalizeByPercentOfTotal) {
          freqRecords.add(new ClassFreqRecord(rs.getDouble("value"), rs.getLong("count"), rs.getDouble("percentage")));
        } else {
          freqRecords.add(new ClassFreqRecord(rs.getDouble("value"), rs.getLong("count"), Double.NaN));
        }
      }
      return freqRecords;

    }
  }

  class RendererResultProvider implements RendererQueryResultProvider {

    private final SQLDialect sqlDialect;
    private final DatasetJDBC dataset;
    private final SQLRunner sqlRunner;
    private final CancellationService cancellationService;
    /**
     * Dialect expression fragments are built once per provider, and each still holds
     * ${classificationField} or ${normalizationField}, which gets its column only when a query
     * template is filled.
     */
    private final String cast;
    private final String nullifNorm;
    private final String log;
    private final String sum;
    private final String countStar;
    private final String countOver;

    public RendererResultProvider(SQLDialect sqlDialect, DatasetJDBC dataset, SQLRunner sqlRunner, CancellationService cancellationService) {
      this.sqlDialect = sqlDialect;
      this.dataset = dataset;
      this.sqlRunner = sqlRunner;
      this.cancellationService = cancellationService;
      this.cast = sqlDialect.getFunction(SQLFunctionName.CAST)
        .translate("${classificationField}", sqlDialect.getColumnTypes().get(SQLParameterType.FLOAT));
      // NULLIF turns a zero into NULL before LOG10, so log normalization skips zeros instead of
      // taking the log of zero; nullifNorm does the same for the divisor, so a zero normalization
      // value yields NULL rather than a division by zero.
      String nullif = sqlDialect.getFunction(SQLFunctionName.NULLIF).translate("${classificationField}", 0);
      this.nullifNorm = sqlDialect.getFunction(SQLFunctionName.NULLIF).translate("${normalizationField}",
        0);
      this.log = sqlDialect.getFunction(SQLFunctionName.LOG10).translate(nullif);
      this.sum = sqlDialect.getFunction(SQLFunctionName.SUM).translate("${classificationField}");
      // countStar counts every row in a group, while countOver counts only rows where the
      // classification field is not NULL.
      this.countStar = sqlDialect.getFunction(SQLFunctionName.COUNT).translate("*");
      this.countOver = sqlDialect.getFunction(SQLFunctionName.COUNT).translate("${classificationField}");
    }

    /**
     * Builds new frequency templates on each call, so placeholders filled for one request never
     * carry into another. String.format inserts the dialect fragments and quoted aliases, while
     * the ${...} placeholders pass through untouched because only %-sequences are format
     * specifiers.
     */
    private EnumMap<esriNormalizationType, StringTemplate> freqQueriesByNormalizationType() {
      // Groups rows by the float cast of the field; for example, values 2, 2, 5 give rows (2.0, 2)
      // and (5.0, 1) in ascending value order.
      final StringTemplate freqByNothing = new StringTemplate(
        String.format("SELECT %1$s AS %2$s, ${countStar} AS %3$s FROM (${baseQuery}) b GROUP BY %2$s ORDER BY %2$s ",
          cast,
          sqlDialect.enquote("value"),
          sqlDialect.enquote("count")));

      // Zero and NULL values are filtered out, as the log aggregates skip them, so no NULL group
      // is returned.
      final StringTemplate freqByLog = new StringTemplate(
        String.format("SELECT %1$s AS %2$s, ${countStar} AS %3$s FROM (${baseQuery}) b WHERE ${classificationField} <> 0 GROUP BY %2$s ORDER BY %2$s ",
          log,
          sqlDialect.enquote("value"),
          sqlDialect.enquote("count")));

      // Divides the cast field by the normalization field; rows whose normalization value is 0 get
      // a NULL value and are counted together in one NULL group.
      final StringTemplate freqByField = new StringTemplate(
        String.format("SELECT %1$s/%2$s as %3$s, ${countStar} AS %4$s FROM (${baseQuery}) b GROUP BY %3$s ORDER BY %3$s ",
          cast,
          nullifNorm,
          sqlDialect.enquote("value"),
          sqlDialect.enquote("count")));

      // Each distinct field value becomes 100 times its share of the SUM_OVER total, and
      // percentage multiplies that share by the group's non-null count. With values 10, 10, 30 and
      // a total of 50, value 10 gives 20 with count 2 and percentage 40, and value 30 gives 60
      // with count 1 and percentage 60.
      final StringTemplate freqByPercentOfTotal = new StringTemplate(
        String.format("SELECT (${classificationField} * 100) / %1$s AS %2$s, ${countStar} AS %3$s, (${classificationField} * 100) / %1$s  * ${countOver} AS %4$s FROM (${baseQuery}) b GROUP BY ${classificationField} ORDER BY ${classificationField} ",
          sqlDialect.getFunction(SQLFunctionName.SUM_OVER).translate(sum),
          sqlDialect.enquote("value"),
          sqlDialect.enquote("count"),
          sqlDialect.enquote("percentage")));

      // Each of the four normalization types gets its template; any other type finds no entry, and
      // the caller then rejects the request.
      final EnumMap<esriNormalizationType, StringTemplate> freqMap = new EnumMap<>(esriNormalizationType.class);
      freqMap.put(esriNormalizationType.esriNormalizeByField, freqByField);
      freqMap.put(esriNormalizationType.esriNormalizeByNothing, freqByNothing);
      freqMap.put(esriNormalizationType.esriNormalizeByLog, freqByLog);
      freqMap.put(esriNormalizationType.esriNormalizeByPercentOfTotal, freqByPercentOfTotal);
      return freqMap;
    }

    /**
     * Builds new single-row aggregate templates per call, computing min, max, sum, avg and stddev
     * of the classification values after the chosen normalization.
     */
    private EnumMap<esriNormalizationType, StringTemplate> statisticsByNormalizationType() {
      final StringTemplate statsByNothing = new StringTemplate(
        String.format("SELECT %1$s AS %2$s, %3$s AS %4$s, %5$s AS %6$s, %7$s AS %8$s, %9$s AS %10$s FROM (${baseQuery}) b ",
          sqlDialect.getFunction(SQLFunctionName.MIN).translate(cast),
          sqlDialect.enquote("min"),
          sqlDialect.getFunction(SQLFunctionName.MAX).translate(cast),
          sqlDialect.enquote("max"),
          sqlDialect.getFunction(SQLFunctionName.SUM).translate(cast),
          sqlDialect.enquote("sum"),
          sqlDialect.getFunction(SQLFunctionName.AVG).translate(cast),
          sqlDialect.enquote("avg"),
          sqlDialect.getFunction(SQLFunctionName.STDDEV).translate(cast),
          sqlDialect.enquote("stddev")));

      // Aggregates LOG10 of the field with zeros turned to NULL, which the aggregates ignore; for
      // example, values 0, 10, 1000 give min 1, max 3 and avg 2.
      final StringTemplate statsByLog = new StringTemplate(
        String.format("SELECT %1$s AS %2$s, %3$s AS %4$s, %5$s AS %6$s, %7$s AS %8$s, %9$s AS %10$s FROM (${baseQuery}) b ",
          sqlDialect.getFunction(SQLFunctionName.MIN).translate(log),
          sqlDialect.enquote("min"),
          sqlDialect.getFunction(SQLFunctionName.MAX).translate(log),
          sqlDialect.enquote("max"),
          sqlDialect.getFunction(SQLFunctionName.SUM).translate(log),
          sqlDialect.enquote("sum"),
          sqlDialect.getFunction(SQLFunctionName.AVG).translate(log),
          sqlDialect.enquote("avg"),
          sqlDialect.getFunction(SQLFunctionName.STDDEV).translate(log),
          sqlDialect.enquote("stddev")));

      // Aggregates the ratio of field to normalization field; rows with a zero normalization value
      // yield NULL and drop out of every aggregate.
      final StringTemplate statsByField = new StringTemplate(
        String.format("SELECT %1$s AS %2$s, %3$s AS %4$s, %5$s AS %6$s, %7$s AS %8$s, %9$s AS %10$s FROM (${baseQuery}) b ",
          sqlDialect.getFunction(SQLFunctionName.MIN).translate(cast + "/" + nullifNorm),
          sqlDialect.enquote("min"),
          sqlDialect.getFunction(SQLFunctionName.MAX).translate(cast + "/" + nullifNorm),
          sqlDialect.enquote("max"),
          sqlDialect.getFunction(SQLFunctionName.SUM).translate(cast + "/" + nullifNorm),
          sqlDialect.enquote("sum"),
          sqlDialect.getFunction(SQLFunctionName.AVG).translate(cast + "/" + nullifNorm),
          sqlDialect.enquote("avg"),
          sqlDialect.getFunction(SQLFunctionName.STDDEV).translate(cast + "/" + nullifNorm),
          sqlDialect.enquote("stddev")));

      // Min, max, avg and stddev are rescaled as percentages of the field's total, while sum stays
      // the raw total; for example, values 20, 60, 120 give total 200, min 10, max 60 and sum 200.
      final StringTemplate statsByPercentOfTotal = new StringTemplate(
        String.format("SELECT (%1$s * 100) / %2$s AS %3$s, (%4$s * 100) / %2$s AS %5$s, %6$s AS %7$s, (%8$s * 100) / %2$s AS %9$s, (%10$s * 100) / %2$s AS %11$s FROM (${baseQuery}) b ",
          sqlDialect.getFunction(SQLFunctionName.MIN).translate(cast),
          sum,
          sqlDialect.enquote("min"),
          sqlDialect.getFunction(SQLFunctionName.MAX).translate(cast),
          sqlDialect.enquote("max"),
          sqlDialect.getFunction(SQLFunctionName.SUM).translate(cast),
          sqlDialect.enquote("sum"),
          sqlDialect.getFunction(SQLFunctionName.AVG).translate(cast),
          sqlDialect.enquote("avg"),
          sqlDialect.getFunction(SQLFunctionName.STDDEV).translate(cast),
          sqlDialect.enquote("stddev")));

      final EnumMap<esriNormalizationType, StringTemplate> statsMap = new EnumMap<>(esriNormalizationType.class);
      statsMap.put(esriNormalizationType.esriNormalizeByNothing, statsByNothing);
      statsMap.put(esriNormalizationType.esriNormalizeByPercentOfTotal, statsByPercentOfTotal);
      statsMap.put(esriNormalizationType.esriNormalizeByField, statsByField);
      statsMap.put(esriNormalizationType.esriNormalizeByLog, statsByLog);
      return statsMap;
    }

    /**
     * Resolves the requested fields on the dataset, wraps the dataset's base query as subquery b,
     * and runs the statistics template for the normalization type, returning one
     * ClassificationStatistics; a type without a template raises invalid parameters.
     */
    public ClassificationStatistics classificationStatistics(esriClassificationType esriClassificationType,
                                                             esriNormalizationType esriNormalizationType,
                                                             String normalizationField,
                                                             String classificationField) {
      // A set means a normalization field equal to the classification field is requested only
      // once, and an empty normalization field is left out.
      final Set<String> fieldNames = Sets.newHashSet(classificationField);
      if (StringUtils.isNotEmpty(normalizationField)) {
        fieldNames.add(normalizationField);
      }
      final Map<String, FieldJDBC> fields = fieldNames.stream()
        .collect(Collectors.toMap(field -> field, dataset::getField, (u, v) -> u, LinkedHashMap::new));
      // The entity type and base query are derived from these fields, so subquery b exposes the
      // columns the template refers to.
      final EntityType<FieldJDBC> entityType = dataset.getEntityTypeForFields(fields.values());
      final QuerySpecification baseQuery =
        dataset.getQuerySpecification(entityType, fields.values(), sqlDialect);
      // A null normalization type also finds no entry, since EnumMap.get returns null for a null
      // key.
      final StringTemplate template = statisticsByNormalizationType().get(esriNormalizationType);
      if (template != null) {
        // Placeholders get enquoted internal names because the outer query refers to columns of
        // subquery b; an empty normalization field becomes an enquoted empty string, and only the
        // field-normalization templates reference it.
        normalizationField = StringUtils.isEmpty(normalizationField) ? "" : dataset.getField(normalizationField).getInternalName();
        classificationField =
          classificationField == null ? "" : dataset.getField(classificationField).getInternalName();
        template.put("classificationField", sqlDialect.enquote(classificationField))
          .put("normalizationField", sqlDialect.enquote(normalizationField))
          .put("baseQuery", baseQuery.getTableSource())
          .put("countStar", countStar);
        final QuerySpecification query = QuerySpecification.newInstance(template.build(), baseQuery);
        // This query runs with the provider's cancellation service.
        return sqlRunner.<ClassificationStatistics>query(query, rs -> {
          // The aggregate query has no GROUP BY, so it yields a single row, which is read once.
          rs.next();
          return new ClassificationStatistics(rs.getDouble("min"), rs.getDouble("max"), rs.getDouble("sum"),
            rs.getDouble("avg"), rs.getDouble("stddev"));
        }, cancellationService);
      }
      throw InsightsException.invalidParameters("unknown normalizationType");
    }

    /**
     * Resolves fields just as classificationStatistics does, but runs a frequency template and
     * returns one ClassFreqRecord per group; the normalization type also goes to the transformer
     * so it knows whether a percentage column exists.
     */
    public List<ClassFreqRecord> classificationFrequency(
      esriNormalizationType normalizationType,
      String normalizationField,
      String classificationField) {
      final Set<String> fieldNames = Sets.newHashSet(classificationField);
      if (StringUtils.isNotEmpty(normalizationField)) {
        fieldNames.add(normalizationField);
      }
      final Map<String, FieldJDBC> fields = fieldNames.stream()
        .collect(Collectors.toMap(field -> field, dataset::getField, (u, v) -> u, LinkedHashMap::new));
      final EntityType<FieldJDBC> entityType = dataset.getEntityTypeForFields(fields.values());
      final QuerySpecification baseQuery =
        dataset.getQuerySpecification(entityType, fields.values(), sqlDialect);
      final StringTemplate template = freqQueriesByNormalizationType().get(normalizationType);
      if (template != null) {
        normalizationField = StringUtils.isEmpty(normalizationField) ? "" : dataset.getField(normalizationField).getInternalName();
        classificationField =
          classificationField == null ? "" : dataset.getField(classificationField).getInternalName();
        // countOver is referenced only by the percent-of-total template.
        template.put("classificationField", sqlDialect.enquote(classificationField))
          .put("normalizationField", sqlDialect.enquote(normalizationField))
          .put("baseQuery", baseQuery.getTableSource())
          .put("countStar", countStar)
          .put("countOver", countOver);
        final QuerySpecification query = QuerySpecification.newInstance(template.build(), baseQuery);
        return sqlRunner.query(query, new ClassFreqRecordTransformerJDBC(normalizationType), cancellationService);
      }
      throw InsightsException.invalidParameters("unknown normalizationType");
    }

    /**
     * Counts each distinct combination of the given fields, most frequent first, with ties ordered
     * by the values. Duplicate names collapse to their first occurrence, and the LinkedHashMap
     * keeps request order, which the positional reads in UniqueValueTransformerJDBC depend on. For
     * fields with internal names ia and ib, the query is roughly SELECT ia, ib, COUNT(*) AS count
     * ... GROUP BY ia, ib ORDER BY count DESC, ia, ib, with dialect quoting.
     */
    public List<ClassUniqueValRecord> classificationUniqueValues(String[] uniqueValueFields) {
      final Map<String, FieldJDBC> fields = Stream.of(uniqueValueFields)
        .collect(Collectors.toMap(field -> field, dataset::getField, (u, v) -> u, LinkedHashMap::new));
      final EntityType<FieldJDBC> entityType = dataset.getEntityTypeForFields(fields.values());
      final QuerySpecification baseQuery =
        dataset.getQuerySpecification(entityType, fields.values(), sqlDialect);
      final StringTemplate template =
        new StringTemplate("SELECT ${uniqueValues}, ${countStar} AS ${count} FROM (${baseQuery}) b GROUP BY ${uniqueValues} ORDER BY ${count} DESC, ${uniqueValues} ")
          .put("uniqueValues",
            fields.entrySet().stream()
              .map(entry -> sqlDialect.enquote(fields.get(entry.getKey()).getInternalName()))
              .collect(Collectors.joining(", ")))
          .put("count", sqlDialect.enquote("count"))
          .put("baseQuery", baseQuery.getTableSource())
          .put("countStar", countStar);
      final QuerySpecification query = QuerySpecification.newInstance(template.build(), baseQuery);
      return sqlRunner.query(query, new UniqueValueTransformerJDBC(uniqueValueFields), cancellationService);
    }
  }
}
