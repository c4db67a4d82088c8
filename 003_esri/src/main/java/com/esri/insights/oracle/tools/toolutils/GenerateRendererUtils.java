/*
 * Runs the database queries behind renderer classification in Oracle: summary statistics, value
 * frequencies and unique-value counts over fields of an OracleDataset. Each provider method
 * resolves the named fields and builds a base query for them from the dataset. It fills a SQL
 * template, chosen by normalization type, with enquoted internal column names and the base query
 * as a subquery. It then runs the query through the OracleRunner with the provider's
 * CancellationService. The two transformers turn frequency and unique-value result sets into
 * record lists, using the column names and positions those templates select.
 */
package com.esri.insights.oracle.tools.toolutils;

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
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.db.OracleRunner;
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
     * Transformer that maps a results set into a {@link List} of {@link ClassUniqueValRecord} objects.
     */
    class UniqueValueTransformer implements SQLRunner.ResultSetTransformer<List<ClassUniqueValRecord>> {
        /**
         * Field names in the caller's order; only their count is used, to know how many leading
         * columns hold grouped values.
         */
        private final String[] uniqueValueFields;

        public UniqueValueTransformer(String[] uniqueValueFields) {
            // Cloned so later changes to the caller's array cannot change the column count read
            // per row.
            this.uniqueValueFields = uniqueValueFields.clone();
        }

        @Override
        public List<ClassUniqueValRecord> get(ResultSet resultSet) throws SQLException {
            List<ClassUniqueValRecord> records = new ArrayList<ClassUniqueValRecord>();
            while (resultSet.next()) {
                // The unique-value query selects the grouped columns first and the count after
                // them, so columns 1 to N are the values of one combination.
                Object[] values = new Object[uniqueValueFields.length];
                for (int i = 0; i < uniqueValueFields.length; i++) {
                    // JDBC columns are 1-based, hence i + 1.
                    values[i] = resultSet.getObject(i + 1);
                }
                // Read by label; JDBC column label lookup ignores case, so the unquoted alias
                // COUNT matches.
                long frequency = resultSet.getLong("count");
                records.add(new ClassUniqueValRecord(frequency, values));
            }
            return records;
        }

    }

    /**
     * Transformer that maps a results set into a {@link List} of {@link ClassFreqRecord} objects.
     */
    class ClassFreqRecordTransformer
            implements SQLRunner.ResultSetTransformer<List<ClassFreqRecord>> {
        /**
         * Decides whether a row carries a percentage column; only the percent-of-total query
         * selects one.
         */
        private final esriNormalizationType normalizationType;

        ClassFreqRecordTransformer(esriNormalizationType normalizationType) {
            this.normalizationType = normalizationType;
        }

        @Override
        public List<ClassFreqRecord> get(ResultSet rs) throws SQLException {
            List<ClassFreqRecord> records = new ArrayList<>();
            while (rs.next()) {
                // For percent of total, each row also holds that group's share of the grand total,
                // e.g. 20 for a group of two 10s out of a total of 100.
                if (normalizationType.equals(esriNormalizationType.esriNormalizeByPercentOfTotal)) {
                    records.add(new ClassFreqRecord(rs.getDouble("value"), rs.getLong("count"), rs.getDouble("percentage")));
                } else {
                    // The other frequency queries have no percentage column, so NaN marks it as
                    // absent.
                    records.add(new ClassFreqRecord(rs.getDouble("value"), rs.getLong("count"), Double.NaN));
                }
            }
            return records;
        }
    }


    /**
     * Class that provides functionality for renderer data queries
     */
    class RendererResultProvider implements RendererQueryResultProvider {


        /**
         * Every aggregate casts to DECIMAL(38,8) so integer columns give fractional averages and
         * deviations. The base query is wrapped as subquery b.
         */
        private final StringTemplate statsByNothing =
                new StringTemplate("SELECT "
                        + "min(CAST(${classificationField} AS DECIMAL(38,8))) AS min, "
                        + "max(CAST(${classificationField} AS DECIMAL(38,8))) AS max, "
                        + "sum(CAST(${classificationField} AS DECIMAL(38,8))) AS sum, "
                        + "avg(CAST(${classificationField} AS DECIMAL(38,8))) AS avg, "
                        + "stddev(CAST(${classificationField} AS DECIMAL(38,8))) AS stddev "
                        + "FROM (${baseQuery}) b ");

        /**
         * Base-10 logarithm of each value; nullif turns zeros into NULL, which the aggregates
         * skip, so zero values do not enter the statistics.
         */
        private final StringTemplate statsByLog =
                new StringTemplate("SELECT "
                        + "min(log(10,nullif(${classificationField}, 0))) AS min, "
                        + "max(log(10,nullif(${classificationField}, 0))) AS max, "
                        + "sum(log(10,nullif(${classificationField}, 0))) AS sum, "
                        + "avg(log(10,nullif(${classificationField}, 0))) AS avg, "
                        + "stddev(log(10,nullif(${classificationField}, 0))) AS stddev "
                        + "FROM (${baseQuery}) b ");

        /**
         * Each value is divided by the normalization field; a zero divisor becomes NULL and that
         * row drops out of every aggregate.
         */
        private final StringTemplate statsByField =
                new StringTemplate("SELECT "
                        + "min(CAST(${classificationField} AS DECIMAL(38,8))/nullif(${normalizationField}, 0)) AS min, "
                        + "max(CAST(${classificationField} AS DECIMAL(38,8))/nullif(${normalizationField}, 0)) AS max, "
                        + "sum(CAST(${classificationField} AS DECIMAL(38,8))/nullif(${normalizationField}, 0)) AS sum, "
                        + "avg(CAST(${classificationField} AS DECIMAL(38,8))/nullif(${normalizationField}, 0)) AS avg, "
                        + "stddev(CAST(${classificationField} AS DECIMAL(38,8))/nullif(${normalizationField}, 0)) AS stddev "
                        + "FROM (${baseQuery}) b ");

        /**
         * min, max, avg and stddev are scaled to percent of the column total, while sum stays raw.
         * For values 10, 30 and 60, sum is 100, min 10, max 60 and avg about 33.33.
         */
        private final StringTemplate statsByPercentOfTotal =
                new StringTemplate("SELECT "
                        + "(min(CAST(${classificationField} AS DECIMAL(38,8))) * 100) / sum(${classificationField}) AS min, "
                        + "(max(CAST(${classificationField} AS DECIMAL(38,8))) * 100) / sum(${classificationField}) AS max, "
                        + "sum(CAST(${classificationField} AS DECIMAL(38,8))) AS sum, "
                        + "(avg(CAST(${classificationField} AS DECIMAL(38,8))) * 100) / sum(${classificationField}) AS avg, "
                        + "(stddev(CAST(${classificationField} AS DECIMAL(38,8))) * 100) / sum(${classificationField}) AS stddev "
                        + "FROM (${baseQuery}) b ");

        /**
         * One row per distinct raw value with its row count, in ascending value order; NULL values
         * form their own group.
         */
        private final StringTemplate freqByNothing =
                new StringTemplate("SELECT "
                        + "CAST(${classificationField} AS DECIMAL(38,8)) AS \"value\", "
                        + " count(*) AS \"count\" "
                        + "FROM (${baseQuery}) b "
                        + "GROUP BY ${classificationField} "
                        + "ORDER BY ${classificationField} ");

        /**
         * The grouped and ordered expression repeats the selected one. Zero and NULL values are
         * filtered out, as the aggregates in statsByLog skip them, so no NULL group is returned.
         */
        private final StringTemplate freqByLog =
                new StringTemplate("SELECT "
                        + "log(10,nullif(${classificationField}, 0)) AS \"value\", "
                        + "count(*) AS \"count\" "
                        + "FROM (${baseQuery}) b WHERE ${classificationField} <> 0 "
                        + "GROUP BY log(10,nullif(${classificationField}, 0)) "
                        + "ORDER BY log(10,nullif(${classificationField}, 0)) ");

        /**
         * Groups on the normalized ratio itself, so rows whose values differ but whose ratios
         * match share a group. A zero divisor puts the row in the NULL group.
         */
        private final StringTemplate freqByField =
                new StringTemplate("SELECT "
                        + "CAST(${classificationField} AS DECIMAL(38,8))/nullif(${normalizationField}, 0) as \"value\", "
                        + " count(*) AS \"count\" "
                        + "FROM (${baseQuery}) b "
                        + "GROUP BY "
                        + "  CAST(${classificationField} AS DECIMAL(38,8))/"
                        + "  nullif(${normalizationField}, 0) "
                        + "ORDER BY "
                        + "  CAST(${classificationField} AS DECIMAL(38,8))/"
                        + "  nullif(${normalizationField}, 0) ");

        /**
         * sum(sum(x)) OVER () runs after grouping and gives the grand total, so value is each
         * distinct x as a percent of it. Multiplying by the group's non-null count gives its
         * share. For values 10, 10 and 80, the total is 100, group 10 yields value 10, count 2,
         * percentage 20, and group 80 yields value 80, count 1, percentage 80.
         */
        private final StringTemplate freqByPercentOfTotal =
                new StringTemplate("SELECT "
                        + "(${classificationField} * 100) / sum(sum(${classificationField})) OVER () AS \"value\", "
                        + " count(*) AS \"count\", "
                        + "(${classificationField} * 100) / sum(sum(${classificationField})) OVER () "
                        + "* count(${classificationField}) AS \"percentage\" "
                        + "FROM (${baseQuery}) b "
                        + "GROUP BY ${classificationField} "
                        + "ORDER BY ${classificationField} ");


        /**
         * Executes the built queries; paired with the cancellation service on every call.
         */
        private final OracleRunner runner;
        /**
         * Supplies field lookup, the entity type and the base query each template wraps.
         */
        private final OracleDataset dataset;
        private final CancellationService cancellationService;

        /**
         * Constructs a provider for data object requests.
         *
         * @param runner              runs SQL queries
         * @param dataset             Oracle dataset
         * @param cancellationService service used to cancel running queries
         */
        public RendererResultProvider(OracleRunner runner, OracleDataset dataset,
                                      CancellationService cancellationService) {
            this.runner = runner;
            this.dataset = dataset;
            this.cancellationService = cancellationService;
        }


        /**
         * Rebuilt on each call. A normalization type missing from these four entries gives null
         * and leads to the invalidParameters error.
         */
        private EnumMap<esriNormalizationType, StringTemplate> freqQueriesByNormalizationType() {
            EnumMap<esriNormalizationType, StringTemplate> map =
                    new EnumMap<>(esriNormalizationType.class);
            map.put(esriNormalizationType.esriNormalizeByField, freqByField);
            map.put(esriNormalizationType.esriNormalizeByLog, freqByLog);
            map.put(esriNormalizationType.esriNormalizeByNothing, freqByNothing);
            map.put(esriNormalizationType.esriNormalizeByPercentOfTotal, freqByPercentOfTotal);
            return map;
        }

        /**
         * Same lookup as for frequencies, pointing at the statistics templates.
         */
        private EnumMap<esriNormalizationType, StringTemplate> statisticsByNormalizationType() {
            EnumMap<esriNormalizationType, StringTemplate> map =
                    new EnumMap<>(esriNormalizationType.class);
            map.put(esriNormalizationType.esriNormalizeByField, statsByField);
            map.put(esriNormalizationType.esriNormalizeByLog, statsByLog);
            map.put(esriNormalizationType.esriNormalizeByNothing, statsByNothing);
            map.put(esriNormalizationType.esriNormalizeByPercentOfTotal, statsByPercentOfTotal);
            return map;
        }


        /**
         * Returns min, max, sum, avg and stddev of the classification field after the chosen
         * normalization.
         */
        public ClassificationStatistics classificationStatistics(esriClassificationType esriClassificationType,
                                                                 esriNormalizationType esriNormalizationType, String normalizationField, String classificationField) {

            // The normalization field joins the set only when given, so the base query selects
            // just the columns the template needs.
            Set<String> fieldNames = Sets.newHashSet(classificationField);

            if (StringUtils.isNotEmpty(normalizationField)) {
                fieldNames.add(normalizationField);
            }

            // A name listed twice keeps its first mapping. The map's order follows the hash set's
            // iteration, not the argument order.
            Map<String, OracleField> fields = fieldNames.stream()
                    .collect(Collectors.toMap(f -> f, dataset::getField, (u, v) -> u, LinkedHashMap::new));
            // Entity type and base query both come from the same resolved fields, so the subquery
            // exposes every referenced column.
            EntityType<OracleField> entityType = dataset.getEntityTypeForFields(fields.values());
            QuerySpecification baseQuery = dataset.getQuerySpec(entityType, fields.values());


            StringTemplate template = statisticsByNormalizationType().get(esriNormalizationType);
            if (template != null) {
                // Public names are replaced by internal column names. An absent normalization
                // field becomes an empty string, which only the by-field template uses.
                normalizationField = StringUtils.isEmpty(normalizationField) ? "" :
                        dataset.getField(normalizationField).getInternalName();
                classificationField = classificationField == null ? "" :
                        dataset.getField(classificationField).getInternalName();
                // Names are enquoted before substitution, so internal names with mixed case or
                // special characters stay valid identifiers.
                template.put("classificationField",
                        IdentifierEnquoterOracle.ENQUOTER.enquote(classificationField))
                        .put("normalizationField", IdentifierEnquoterOracle.ENQUOTER.enquote(normalizationField))
                        .put("baseQuery", baseQuery.getTableSource());
                // The new specification is derived from the base query, with the filled template
                // as its SQL.
                QuerySpecification query = QuerySpecification.newInstance(template.build(), baseQuery);
                // Runs with the provider's cancellation service.
                return runner.runQuery(query, rs -> {
                    // An aggregate with no GROUP BY always returns one row, so the result of next
                    // is not checked. On an empty base query the aggregates are NULL and getDouble
                    // reads them as 0.
                    rs.next();
                    return new ClassificationStatistics(rs.getDouble("min"), rs.getDouble("max"),
                            rs.getDouble("sum"), rs.getDouble("avg"), rs.getDouble("stddev"));
                }, cancellationService);
            } else {
                // Reached for any normalization type without a statistics template, including
                // null.
                throw InsightsException.invalidParameters("unknown normalizationType");
            }
        }

        /**
         * Returns one record per distinct normalized value with its count, and a percentage for
         * percent-of-total.
         */
        public List<ClassFreqRecord> classificationFrequency(esriNormalizationType normalizationType, String normalizationField,
                                                             String classificationField) {
            Set<String> fieldNames = Sets.newHashSet(classificationField);
            if (StringUtils.isNotEmpty(normalizationField)) {
                fieldNames.add(normalizationField);
            }
            Map<String, OracleField> fields = fieldNames.stream()
                    .collect(Collectors.toMap(f -> f, dataset::getField, (u, v) -> u, LinkedHashMap::new));
            EntityType<OracleField> entityType = dataset.getEntityTypeForFields(fields.values());
            QuerySpecification baseQuery = dataset.getQuerySpec(entityType, fields.values());
            // Picks the frequency query matching the normalization type; the transformer built
            // below must use the same type so it knows whether a percentage column exists.
            StringTemplate template = freqQueriesByNormalizationType().get(normalizationType);
            if (template != null) {
                normalizationField = StringUtils.isEmpty(normalizationField) ? "" :
                        dataset.getField(normalizationField).getInternalName();
                classificationField = classificationField == null ? "" :
                        dataset.getField(classificationField).getInternalName();

                // Same identifier enquoting and subquery wrapping as the statistics path.
                template.put("classificationField", IdentifierEnquoterOracle.ENQUOTER.enquote(classificationField))
                        .put("normalizationField",
                                IdentifierEnquoterOracle.ENQUOTER.enquote(normalizationField))
                        .put("baseQuery", baseQuery.getTableSource());
                QuerySpecification query = QuerySpecification.newInstance(template.build(), baseQuery);
                // The result set is turned into ClassFreqRecord entries in the template's
                // ascending value order.
                return runner.runQuery(query, new ClassFreqRecordTransformer(normalizationType),
                        cancellationService);

            } else {
                throw InsightsException.invalidParameters("unknown normalizationType");
            }
        }

        /**
         * Counts each distinct combination of the given fields, the most frequent first; ties are
         * ordered by the values themselves.
         */
        public List<ClassUniqueValRecord> classificationUniqueValues(String[] uniqueValueFields) {
            // Keyed by public name in argument order, which fixes the column order of the select
            // list and of GROUP BY.
            Map<String, OracleField> fields = Stream.of(uniqueValueFields)
                    .collect(Collectors.toMap(f -> f, dataset::getField, (u, v) -> u, LinkedHashMap::new));
            EntityType<OracleField> entityType = dataset.getEntityTypeForFields(fields.values());
            QuerySpecification baseQuery = dataset.getQuerySpec(entityType, fields.values());
            // The same comma-joined list of enquoted internal names fills the select, GROUP BY and
            // ORDER BY, so the value columns lead and count follows, as UniqueValueTransformer
            // expects.
            StringTemplate template = new StringTemplate(
                    "SELECT ${uniqueValues}, COUNT(*) AS count FROM (${baseQuery}) b "
                            + "GROUP BY ${uniqueValues} ORDER BY count DESC, ${uniqueValues} ").put(
                    "uniqueValues",
                    fields
                            .entrySet()
                            .stream()
                            .map(e -> IdentifierEnquoterOracle.ENQUOTER.enquote(fields.get(e
                                    .getKey()).getInternalName()))
                            .collect(Collectors.joining(", "))).put("baseQuery",
                    baseQuery.getTableSource());
            QuerySpecification query = QuerySpecification.newInstance(template.build(), baseQuery);
            // The transformer gets the caller's array and reads that many leading columns per row.
            return runner.runQuery(query, new UniqueValueTransformer(uniqueValueFields),
                    cancellationService);
        }

    }
}
