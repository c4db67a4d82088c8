/*
 * Supplies the SQL-backed statistics, frequency and unique-value queries used to build renderers
 * for a HANA dataset. RendererResultProvider resolves the requested field names to dataset fields
 * and asks the dataset for the base query of the entity type holding them. It wraps that query in
 * a template chosen by normalization type and runs it through HanaSQLRunner with its cancellation
 * service. The two transformer classes turn the result rows into record lists.
 */
package com.esri.insights.saphana.tools.toolutils;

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
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;

public interface GenerateRendererUtils {

    /**
     * Reads rows from the unique-value query. The first N columns are the grouped values, where N
     * is the number of requested fields, followed by the count column.
     */
    class UniqueValueTransformer implements SQLRunner.ResultSetTransformer<List<ClassUniqueValRecord>> {
        private final String[] uniqueValueFields;

        UniqueValueTransformer(String[] uniqueValueFields) {
            // The array is copied, so later changes to the caller's array cannot change how many
            // columns are read.
            this.uniqueValueFields = uniqueValueFields.clone();
        }

        @Override
        public List<ClassUniqueValRecord> get(ResultSet resultSet) throws SQLException {
            List<ClassUniqueValRecord> records = new ArrayList<>();
            while (resultSet.next()) {
                Object[] values = new Object[uniqueValueFields.length];
                for (int i = 0; i < uniqueValueFields.length; i++) {
                    // JDBC columns are 1-based, so value i comes from column i+1. This relies on
                    // the SELECT listing the fields first, in request order.
                    values[i] = resultSet.getObject(i + 1);
                }
                long frequency = resultSet.getLong("count");
                records.add(new ClassUniqueValRecord(frequency, values));
            }
            return records;
        }

    }

    /**
     * Reads value and count for each frequency row. The percentage column is read only for
     * percent-of-total, the only frequency query that selects it, and every other type records
     * NaN.
     */
    class ClassFreqRecordTransformer implements SQLRunner.ResultSetTransformer<List<ClassFreqRecord>> {

        private final esriNormalizationType normalizationType;

        ClassFreqRecordTransformer(esriNormalizationType normalizationType) {
            this.normalizationType = normalizationType;
        }

        @Override
        public List<ClassFreqRecord> get(ResultSet rs) throws SQLException {
            List<ClassFreqRecord> records = new ArrayList<>();
            while (rs.next()) {
                if (normalizationType.equals(esriNormalizationType.esriNormalizeByPercentOfTotal)) {
                    records.add(new ClassFreqRecord(rs.getDouble("value"), rs.getLong("count"), rs.getDouble("percentage")));
                } else {
                    records.add(new ClassFreqRecord(rs.getDouble("value"), rs.getLong("count"), Double.NaN));
                }

            }
            return records;
        }
    }

    class RendererResultProvider implements RendererQueryResultProvider {

        /**
         * No normalization. Casting to DECIMAL(38,8) makes every aggregate run on the same decimal
         * type, whatever the column type is.
         */
        private final StringTemplate statsByNothing = new StringTemplate("SELECT " +
                "min(CAST(${classificationField} AS DECIMAL(38,8))) AS min, " +
                "max(CAST(${classificationField} AS DECIMAL(38,8))) AS max, " +
                "sum(CAST(${classificationField} AS DECIMAL(38,8))) AS sum, " +
                "avg(CAST(${classificationField} AS DECIMAL(38,8))) AS avg, " +
                "stddev(CAST(${classificationField} AS DECIMAL(38,8))) AS stddev " +
                "FROM (${baseQuery}) b ");

        /**
         * nullif turns zeros into NULL, so log10 is never taken of zero and those rows drop out of
         * every aggregate. For values 1, 10, 100 this gives min 0, max 2 and avg 1.
         */
        private final StringTemplate statsByLog = new StringTemplate("SELECT " +
                "min(log(10,nullif(${classificationField}, 0))) AS min, " +
                "max(log(10,nullif(${classificationField}, 0))) AS max, " +
                "sum(log(10,nullif(${classificationField}, 0))) AS sum, " +
                "avg(log(10,nullif(${classificationField}, 0))) AS avg, " +
                "stddev(log(10,nullif(${classificationField}, 0))) AS stddev " +
                "FROM (${baseQuery}) b ");

        /**
         * Statistics on the ratio of classification to normalization value. A zero divisor becomes
         * NULL, so that row is skipped: 50/10 counts as 5, while 50/0 is left out.
         */
        private final StringTemplate statsByField = new StringTemplate("SELECT " +
                "min(CAST(${classificationField} AS DECIMAL(38,8))/nullif(${normalizationField}, 0)) AS min, " +
                "max(CAST(${classificationField} AS DECIMAL(38,8))/nullif(${normalizationField}, 0)) AS max, " +
                "sum(CAST(${classificationField} AS DECIMAL(38,8))/nullif(${normalizationField}, 0)) AS sum, " +
                "avg(CAST(${classificationField} AS DECIMAL(38,8))/nullif(${normalizationField}, 0)) AS avg, " +
                "stddev(CAST(${classificationField} AS DECIMAL(38,8))/nullif(${normalizationField}, 0)) AS stddev " +
                "FROM (${baseQuery}) b ");

        /**
         * min, max, avg and stddev are scaled to a percent of the column's total, while sum stays
         * raw. For values 10, 30 and 60 the total is 100, giving min 10, max 60 and avg about
         * 33.33.
         */
        private final StringTemplate statsByPercentOfTotal = new StringTemplate("SELECT " +
                "(min(CAST(${classificationField} AS DECIMAL(38,8))) * 100) / sum(${classificationField}) AS min, " +
                "(max(CAST(${classificationField} AS DECIMAL(38,8))) * 100) / sum(${classificationField}) AS max, " +
                "sum(CAST(${classificationField} AS DECIMAL(38,8))) AS sum, " +
                "(avg(CAST(${classificationField} AS DECIMAL(38,8))) * 100) / sum(${classificationField}) AS avg, " +
                "(stddev(CAST(${classificationField} AS DECIMAL(38,8))) * 100) / sum(${classificationField}) AS stddev " +
                "FROM (${baseQuery}) b ");

        /**
         * One row per distinct value with its row count, ascending: values 5, 5, 7 give (5, 2) and
         * (7, 1).
         */
        private final StringTemplate freqByNothing = new StringTemplate("SELECT " +
                "CAST(${classificationField} AS DECIMAL(38,8)) AS \"value\",  count(*) AS \"count\" " +
                "FROM (${baseQuery}) b " +
                "GROUP BY ${classificationField} ORDER BY ${classificationField} ");

        /**
         * Grouping is on the log expression. Zero and NULL values are filtered out, as the
         * aggregates in statsByLog skip them, so no NULL group is returned.
         */
        private final StringTemplate freqByLog = new StringTemplate("SELECT " +
                "log(10,nullif(${classificationField}, 0)) AS \"value\", count(*) AS \"count\" " +
                "FROM (${baseQuery}) b WHERE ${classificationField} <> 0 " +
                "GROUP BY log(10,nullif(${classificationField}, 0)) ORDER BY log(10,nullif(${classificationField}, 0)) ");

        /**
         * Groups and orders by the same ratio expression as statsByField, so each distinct ratio
         * forms one row.
         */
        private final StringTemplate freqByField = new StringTemplate("SELECT " +
                "CAST(${classificationField} AS DECIMAL(38,8))/nullif(${normalizationField}, 0) as \"value\",  count(*) AS \"count\" " +
                "FROM (${baseQuery}) b " +
                "GROUP BY " +
                "  CAST(${classificationField} AS DECIMAL(38,8))/ " +
                " nullif(${normalizationField}, 0) " +
                "ORDER BY " +
                "  CAST(${classificationField} AS DECIMAL(38,8))/ " +
                " nullif(${normalizationField}, 0) ");

        /**
         * The inner sum totals each group, and the windowed sum over all groups gives the grand
         * total. percentage is the value times the group's non-null count. For values 10, 10, 80
         * the total is 100, so 10 gives value 10, count 2, percentage 20, and 80 gives value 80,
         * count 1, percentage 80.
         */
        private final StringTemplate freqByPercentOfTotal = new StringTemplate("SELECT " +
                "(${classificationField} * 100) / sum(sum(${classificationField})) OVER () AS \"value\",  count(*) AS \"count\", " +
                "(${classificationField} * 100) / sum(sum(${classificationField})) OVER () * count(${classificationField}) " +
                "AS \"percentage\" " +
                "FROM (${baseQuery}) b " +
                "GROUP BY ${classificationField} ORDER BY ${classificationField} ");

        private final HanaSQLRunner runner;
        private final HanaDataset dataset;
        private final CancellationService cancellationService;

        public RendererResultProvider(HanaSQLRunner runner, HanaDataset dataset, CancellationService cancellationService) {
            this.runner = runner;
            this.dataset = dataset;
            this.cancellationService = cancellationService;
        }

        /**
         * The map is built on each call. Only the four listed normalization types have a query,
         * and any other key yields null, which the callers reject.
         */
        private EnumMap<esriNormalizationType, StringTemplate> freqQueriesByNormalizationType() {
            EnumMap<esriNormalizationType, StringTemplate> map = new EnumMap<>(esriNormalizationType.class);
            map.put(esriNormalizationType.esriNormalizeByField, freqByField);
            map.put(esriNormalizationType.esriNormalizeByLog, freqByLog);
            map.put(esriNormalizationType.esriNormalizeByNothing, freqByNothing);
            map.put(esriNormalizationType.esriNormalizeByPercentOfTotal, freqByPercentOfTotal);
            return map;
        }

        private EnumMap<esriNormalizationType, StringTemplate> statisticsByNormalizationType() {
            EnumMap<esriNormalizationType, StringTemplate> map = new EnumMap<>(esriNormalizationType.class);
            map.put(esriNormalizationType.esriNormalizeByField, statsByField);
            map.put(esriNormalizationType.esriNormalizeByLog, statsByLog);
            map.put(esriNormalizationType.esriNormalizeByNothing, statsByNothing);
            map.put(esriNormalizationType.esriNormalizeByPercentOfTotal, statsByPercentOfTotal);
            return map;
        }

        /**
         * Computes min, max, sum, avg and stddev of the classification field, normalized as
         * requested, over the dataset's base query.
         */
        @Override
        public ClassificationStatistics classificationStatistics(esriClassificationType esriClassificationType, esriNormalizationType esriNormalizationType, String normalizationField, String classificationField) {

            // The set removes duplicates, so naming the same field for classification and
            // normalization resolves it once. The normalization field is added only when it is
            // non-empty.
            Set<String> fieldNames = Sets.newHashSet(classificationField);
            if (StringUtils.isNotEmpty(normalizationField)) {
                fieldNames.add(normalizationField);
            }

            Set<HanaField> fields = fieldNames.stream().map(dataset::getField).collect(Collectors.toSet());

            // Both fields must be resolved against one entity type, and its base query becomes the
            // FROM source of the statistics.
            EntityType<HanaField> entityType = dataset.getEntityTypeForFields(fields);
            HanaQuery baseQuery = dataset.getQuerySpec(entityType, fields);
            StringTemplate template = statisticsByNormalizationType().get(esriNormalizationType);

            if (template != null) {
                // User-facing names are swapped for internal column names before quoting. Missing
                // names become an empty string.
                normalizationField = StringUtils.isEmpty(normalizationField) ? "" : dataset.getInteralFieldName(normalizationField);
                classificationField = classificationField == null ? "" : dataset.getInteralFieldName(classificationField);
                template
                        .put("classificationField", ENQUOTER.enquote(classificationField))
                        .put("normalizationField", ENQUOTER.enquote(normalizationField))
                        .put("baseQuery", baseQuery.getTableSource());
                HanaQuery query = HanaQuery.newInstance(template.build(), baseQuery);
                // An aggregate query returns exactly one row. JDBC getDouble returns 0 for SQL
                // NULL, so if no row has a value every statistic reads as 0. This call runs with the
                // provider's cancellation service.
                return runner.runQuery(query, resultSet -> {
                    resultSet.next();
                    return new ClassificationStatistics(
                            resultSet.getDouble("min"),
                            resultSet.getDouble("max"),
                            resultSet.getDouble("sum"),
                            resultSet.getDouble("avg"),
                            resultSet.getDouble("stddev")
                    );
                }, cancellationService);
            } else {
                // Reached for any normalization type without a statistics template.
                throw InsightsException.invalidParameters("unknown normalizationType");
            }
        }

        @Override
        public List<ClassFreqRecord> classificationFrequency(esriNormalizationType normalizationType, String normalizationField, String classificationField) {

            Set<String> fieldNames = Sets.newHashSet(classificationField);
            if (StringUtils.isNotEmpty(normalizationField)) {
                fieldNames.add(normalizationField);
            }

            Set<HanaField> fields = fieldNames.stream().map(dataset::getField).collect(Collectors.toSet());

            EntityType<HanaField> entityType = dataset.getEntityTypeForFields(fields);
            HanaQuery baseQuery = dataset.getQuerySpec(entityType, fields);
            StringTemplate template = freqQueriesByNormalizationType().get(normalizationType);

            if (template != null) {
                normalizationField = StringUtils.isEmpty(normalizationField) ? "" : dataset.getField(normalizationField).getInternalName();
                classificationField = classificationField == null ? "" : dataset.getField(classificationField).getInternalName();
                template
                        .put("classificationField", ENQUOTER.enquote(classificationField))
                        .put("normalizationField", ENQUOTER.enquote(normalizationField))
                        .put("baseQuery", baseQuery.getTableSource());
                HanaQuery query = HanaQuery.newInstance(template.build(), baseQuery);
                // The transformer gets the same normalization type, so it reads percentage exactly
                // when the percent-of-total query selected it.
                return runner.runQuery(query, new ClassFreqRecordTransformer(normalizationType), cancellationService);
            } else {
                throw InsightsException.invalidParameters("unknown normalizationType");
            }
        }

        @Override
        public List<ClassUniqueValRecord> classificationUniqueValues(String[] uniqueValueFields) {
            // A list, not a set, is used here, so request order and any repeats are kept. That
            // keeps the column positions in line with the array that UniqueValueTransformer reads.
            Collection<HanaField> fields = Arrays.stream(uniqueValueFields)
                    .map(dataset::getField)
                    .collect(Collectors.toList());

            EntityType<HanaField> entityType = dataset.getEntityTypeForFields(fields);
            HanaQuery baseQuery = dataset.getQuerySpec(entityType, fields);
            StringTemplate template = new StringTemplate(
                    "SELECT ${uniqueValues}, COUNT(*) AS count " +
                            "FROM (${baseQuery}) b " +
                            "GROUP BY ${uniqueValues} " +
                            "ORDER BY count DESC, ${uniqueValues} ")
                    .put("uniqueValues", fields.stream().map(HanaField::getInternalName).map(ENQUOTER::enquote).collect(Collectors.joining(", ")))
                    .put("baseQuery", baseQuery.getTableSource());
            HanaQuery query = HanaQuery.newInstance(template.build(), baseQuery);
            return runner.runQuery(query, new UniqueValueTransformer(uniqueValueFields), cancellationService);
        }
    }
}
