/*
 * Builds a map renderer for a PostgreSQL dataset from a classification definition, either class
 * breaks or unique values. execute first builds a source query that selects only the fields the
 * definition needs, then hands RendererUtil an inner provider together with the definition
 * serialized to JSON. The provider answers statistics, frequency and unique-value requests by
 * wrapping that source query as subquery "b" inside a SQL template. It runs each query through the
 * shared SQLRunner and CancellationService and maps the rows to records. The renderer JSON that
 * comes back is parsed and pushed to the result receiver.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.common.renderer.RendererException;
import com.esri.common.renderer.RendererUtil;
import com.esri.common.renderer.data.ClassFreqRecord;
import com.esri.common.renderer.data.ClassUniqueValRecord;
import com.esri.common.renderer.data.ClassificationStatistics;
import com.esri.common.renderer.esriClassificationType;
import com.esri.common.renderer.esriNormalizationType;
import com.esri.insights.RendererQueryResultProvider;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.featurelayer.ClassificationDef;
import com.esri.insights.api.featurelayer.ClassificationDef.ClassBreaksDef;
import com.esri.insights.api.featurelayer.ClassificationDef.UniqueValueDef;
import com.esri.insights.api.featurelayer.Renderer;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.tools.featurelayer.UniqueValueTransformer;
import com.esri.insights.jdbc.SQLRunner;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

/**
 * All three fields are set only in the constructor, so every execute call rebuilds the source
 * query and a fresh provider from them.
 */
public class GenerateRendererTool implements Tool {
    private final PostgresDataset dataset;
    private final ClassificationDef classificationDef;
    private SQLRunner sqlRunner;

    public GenerateRendererTool(PostgresDataset dataset, ClassificationDef classificationDef, SQLRunner sqlRunner) {
        this.dataset = dataset;
        this.classificationDef = classificationDef;
        this.sqlRunner = sqlRunner;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        final String sourceQuery;
        // Only the two known definition subtypes are accepted; any other type fails as an invalid
        // parameter before any SQL is built.
        if (classificationDef instanceof ClassBreaksDef) {
            ClassBreaksDef classBreaksDef = (ClassBreaksDef) classificationDef;
            sourceQuery = generateClassBreaksRenderer(classBreaksDef);
        }
        else if (classificationDef instanceof UniqueValueDef) {
            final UniqueValueDef uniqueValueDef = (UniqueValueDef) classificationDef;
            sourceQuery = generateUniqueValueRenderer(uniqueValueDef);
        }
        else {
            throw InsightsException.invalidParameters("classificationDef");
        }

        // The provider is a non-static inner class, so its queries resolve field names through
        // this tool's dataset.
        RendererQueryResultProvider rendererResultProvider = new RendererResultProvider(sqlRunner, sourceQuery, cancellationService);
        final RendererUtil rendererUtil = new RendererUtil();
        try {
            // The definition is serialized to JSON for RendererUtil, and a RendererException is
            // rethrown as an unknown InsightsException, so the receiver gets no update on failure.
            String rendererJson = rendererUtil.generateRenderer(rendererResultProvider, JsonUtils.toJson(classificationDef)).toString();
            Renderer renderer = Renderer.fromString(rendererJson);
            resultReceiver.update(renderer);
        } catch (RendererException e) {
            throw InsightsException.unknown(e);
        }

    }

    /**
     * Resolves each listed field name through the dataset, keeping the list order. It asks the
     * dataset for the entity type covering those fields and returns a query that selects them.
     */
    private String generateUniqueValueRenderer(final UniqueValueDef classificationDef) {
        final List<PostgresField> uniqueValueFields = classificationDef.getUniqueValueFields()
                .stream()
                .map(dataset::getField)
                .collect(Collectors.toList());

        final EntityType<PostgresField> sourceEntityType = dataset.getEntityTypeForFields(uniqueValueFields);

        return dataset.getQuery(sourceEntityType, uniqueValueFields);
    }

    /**
     * The source query carries the classification field, plus the normalization field when one is
     * named, so the normalize-by-field templates can reference both columns.
     */
    private String generateClassBreaksRenderer(final ClassBreaksDef classificationDef) {
        final PostgresField classificationField = dataset.getField(classificationDef.getClassificationField());

        final Collection<PostgresField> fields;
        if (null != classificationDef.getNormalizationField()) {
            final PostgresField normalizationField = dataset.getField(classificationDef.getNormalizationField());
            fields = Lists.newArrayList(classificationField, normalizationField);
        } else {
            fields = Collections.singletonList(classificationField);
        }

        final EntityType<PostgresField> sourceEntityType = dataset.getEntityTypeForFields(fields);

        return dataset.getQuery(sourceEntityType, fields);
    }

    private class RendererResultProvider implements RendererQueryResultProvider {
        /**
         * Each statistics template yields a single row with the aliases min, max, sum, avg and
         * stddev. The log variant turns zeros into NULL via nullif, so aggregates skip them
         * instead of taking log(0). The field variant casts to numeric and nulls a zero
         * denominator, dropping those rows. The percent variant rescales against the total: values
         * 10, 30 and 60 give sum 100, min 10, max 60 and avg 33.3, while sum stays raw.
         */
        private final StringTemplate statsByNothing = new StringTemplate("SELECT min(${classificationField}) as min, max(${classificationField}) as max, sum(${classificationField}) as sum, avg(${classificationField}) as avg, stddev_samp(${classificationField}) as stddev FROM (${baseQuery}) b");
        private final StringTemplate statsByLog = new StringTemplate("SELECT min(log(nullif(${classificationField}, 0))) as min, max(log(nullif(${classificationField}, 0))) as max, sum(log(nullif(${classificationField}, 0))) as sum, avg(log(nullif(${classificationField}, 0))) as avg, stddev_samp(log(nullif(${classificationField}, 0))) as stddev FROM (${baseQuery}) b");
        private final StringTemplate statsByField = new StringTemplate("SELECT min(${classificationField}::numeric/nullif(${normalizationField}, 0)) as min, max(${classificationField}::numeric/nullif(${normalizationField}, 0)) as max, sum(${classificationField}::numeric/nullif(${normalizationField}, 0)) as sum, avg(${classificationField}::numeric/nullif(${normalizationField}, 0)) as avg, stddev_samp(${classificationField}::numeric/nullif(${normalizationField}, 0)) as stddev FROM (${baseQuery}) b");
        private final StringTemplate statsByPercentOfTotal = new StringTemplate("SELECT (min(${classificationField}) * 100) / sum(${classificationField}) as min, (max(${classificationField}) * 100) / sum(${classificationField}) as max, sum(${classificationField}) as sum, (avg(${classificationField}) * 100) / sum(${classificationField}) as avg, (stddev_samp(${classificationField}) * 100) / sum(${classificationField}) as stddev FROM (${baseQuery}) b");

        /**
         * Frequency templates return one row per distinct value in ascending order, with columns
         * "value" and "count". In the percent variant, sum(sum(x)) OVER () is the grand total
         * across groups. For values 10, 10 and 80, the total is 100: group 10 gives value 10,
         * count 2, percentage 20, and group 80 gives value 80, count 1, percentage 80.
         */
        private final StringTemplate freqByNothing = new StringTemplate("SELECT ${classificationField}::numeric as \"value\",  count(*) as \"count\" FROM (${baseQuery}) b GROUP BY ${classificationField} ORDER BY ${classificationField} ");
        private final StringTemplate freqByLog = new StringTemplate("SELECT log(nullif(${classificationField}, 0)) as \"value\", count(*) as \"count\" FROM (${baseQuery}) b WHERE ${classificationField} <> 0 GROUP BY log(nullif(${classificationField}, 0)) ORDER BY log(nullif(${classificationField}, 0)) ");
        private final StringTemplate freqByField = new StringTemplate("SELECT ${classificationField}::numeric/nullif(${normalizationField}, 0) as \"value\",  count(*) as \"count\" FROM (${baseQuery}) b GROUP BY ${classificationField}::numeric/nullif(${normalizationField}, 0) ORDER BY ${classificationField}::numeric/nullif(${normalizationField}, 0) ");
        private final StringTemplate freqByPercentOfTotal = new StringTemplate("SELECT (${classificationField} * 100) / sum(sum(${classificationField})) OVER () as \"value\",  count(*) as \"count\", (${classificationField} * 100) / sum(sum(${classificationField})) OVER () * count(${classificationField}) as \"percentage\" " +
                "FROM (${baseQuery}) b GROUP BY ${classificationField} ORDER BY ${classificationField} ");

        /**
         * Groups by every unique-value column and orders by frequency, most common first, with
         * ties ordered by the values themselves.
         */
        private final StringTemplate uniqueValuesTemplate = new StringTemplate("SELECT ${uniqueValues}, COUNT(*) as count FROM (${baseQuery}) b GROUP BY ${uniqueValues} ORDER BY count DESC, ${uniqueValues} ");

        private final SQLRunner runner;
        private final String sourceQuery;
        private final CancellationService cancellationService;

        RendererResultProvider(SQLRunner runner, String sourceQuery, CancellationService cancellationService) {
            this.runner = runner;
            this.sourceQuery = sourceQuery;
            this.cancellationService = cancellationService;
        }

        /**
         * A new map is built on each call. A normalization type outside these four keys yields
         * null, which the callers reject as invalid parameters.
         */
        private EnumMap<esriNormalizationType, StringTemplate> freqQueriesByNormalizationType() {
            EnumMap<esriNormalizationType, StringTemplate> map = new EnumMap<>(esriNormalizationType.class);
            map.put(esriNormalizationType.esriNormalizeByField, freqByField);
            map.put(esriNormalizationType.esriNormalizeByLog, freqByLog);
            map.put(esriNormalizationType.esriNormalizeByNothing, freqByNothing);
            map.put(esriNormalizationType.esriNormalizeByPercentOfTotal, freqByPercentOfTotal);
            return map;
        }

        /**
         * Uses the same four keys as the frequency map, so both lookups accept or reject the same
         * normalization types.
         */
        private EnumMap<esriNormalizationType, StringTemplate> statisticsByNormalizationType() {
            EnumMap<esriNormalizationType, StringTemplate> map = new EnumMap<>(esriNormalizationType.class);
            map.put(esriNormalizationType.esriNormalizeByField, statsByField);
            map.put(esriNormalizationType.esriNormalizeByLog, statsByLog);
            map.put(esriNormalizationType.esriNormalizeByNothing, statsByNothing);
            map.put(esriNormalizationType.esriNormalizeByPercentOfTotal, statsByPercentOfTotal);
            return map;
        }

        @Override
        public ClassificationStatistics classificationStatistics(esriClassificationType esriClassificationType, esriNormalizationType esriNormalizationType, String normalizationField, String classificationField) {
            final StringTemplate template = statisticsByNormalizationType().get(esriNormalizationType);
            if (template != null) {
                // A null or empty normalization name becomes an empty string without a dataset
                // lookup; otherwise it is mapped to its internal column name. It is enquoted and
                // substituted either way, even for templates with no normalization placeholder.
                normalizationField = normalizationField == null || normalizationField.isEmpty() ? "" : dataset.getField(normalizationField).getInternalName();
                // Public field names are translated to internal column names and quoted as
                // identifiers before substitution, and the source query is inlined as the
                // subquery.
                template.put("classificationField", IdentifierEnquoterPostgres.ENQUOTER.enquote(dataset.getField(classificationField).getInternalName()))
                        .put("normalizationField", IdentifierEnquoterPostgres.ENQUOTER.enquote(normalizationField))
                        .put("baseQuery", sourceQuery);

                return runner.query(template.build(), rs -> {
                    // An aggregate query with no GROUP BY always returns exactly one row, so a
                    // single next() suffices. Under JDBC, getDouble reads SQL NULL as 0, so an
                    // empty source gives all-zero statistics.
                    rs.next();
                    return new ClassificationStatistics(rs.getDouble("min"), rs.getDouble("max"), rs.getDouble("sum"), rs.getDouble("avg"), rs.getDouble("stddev"));
                }, cancellationService);
            } else {
                throw InsightsException.invalidParameters("unknown normalizationType");
            }
        }

        @Override
        public List<ClassFreqRecord> classificationFrequency(esriNormalizationType normalizationType, String normalizationField, String classificationField) {
            final StringTemplate template = freqQueriesByNormalizationType().get(normalizationType);
            if (template != null) {
                normalizationField = normalizationField == null || normalizationField.isEmpty() ? "" : dataset.getField(normalizationField).getInternalName();
                template.put("classificationField", IdentifierEnquoterPostgres.ENQUOTER.enquote(dataset.getField(classificationField).getInternalName()))
                        .put("normalizationField", IdentifierEnquoterPostgres.ENQUOTER.enquote(normalizationField))
                        .put("baseQuery", sourceQuery);

                // The transformer is given the normalization type, because only the
                // percent-of-total query returns a "percentage" column.
                return runner.query(template.build(), new ClassFreqRecordTransformer(normalizationType), cancellationService);
            } else {
                throw InsightsException.invalidParameters("unknown normalizationType");
            }
        }

        @Override
        public List<ClassUniqueValRecord> classificationUniqueValues(String[] uniqueValueFields) {
            // Builds a comma-separated list of quoted internal column names that is reused in the
            // SELECT, GROUP BY and ORDER BY clauses. For example, two fields give a list like "x",
            // "y".
            final StringJoiner joiner = new StringJoiner(", ");
            for (String field : uniqueValueFields) {
                joiner.add(IdentifierEnquoterPostgres.ENQUOTER.enquote(dataset.getField(field).getInternalName()));
            }

            final StringTemplate template = uniqueValuesTemplate.put("uniqueValues", joiner.toString())
                    .put("baseQuery", sourceQuery);

            // The transformer receives the field names as passed in, not the internal names used
            // in the SQL.
            return runner.query(template.build(), new UniqueValueTransformer(uniqueValueFields), cancellationService);
        }
    }

    /**
     * Converts frequency rows into records in query order, which is ascending by value.
     */
    private static class ClassFreqRecordTransformer implements SQLRunner.ResultSetTransformer<List<ClassFreqRecord>> {
        private final esriNormalizationType normalizationType;

        ClassFreqRecordTransformer(esriNormalizationType normalizationType) {
            this.normalizationType = normalizationType;
        }

        @Override
        public List<ClassFreqRecord> get(ResultSet rs) throws SQLException {
            List<ClassFreqRecord> records = new ArrayList<>();

            while (rs.next()) {
                // Only the percent-of-total query selects "percentage"; every other type stores
                // NaN instead of reading a column that does not exist.
                if (normalizationType == esriNormalizationType.esriNormalizeByPercentOfTotal) {
                    records.add(new ClassFreqRecord(rs.getDouble("value"), rs.getLong("count"), rs.getDouble("percentage")));
                } else {
                    records.add(new ClassFreqRecord(rs.getDouble("value"), rs.getLong("count"), Double.NaN));
                }
            }

            // An empty result set yields an empty list rather than null.
            return records;
        }
    }
}
