/*
 * Computes an equal-width histogram of one numeric field inside PostgreSQL and returns it as a
 * dataset with the columns bucket, low, high and freq. execute imports the input if the connector
 * does not already own it, and createHistogramQuery builds the SQL. That SQL is wrapped in a
 * dataset with one entity type keyed on bucket and sent to the result receiver, so no rows are
 * read here. The bin count is either the given number or is computed in SQL from the count of
 * non-null values.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class HistogramTool implements Tool {

    /**
     * These names match the aliases the template selects, and createHistogramFields declares them
     * in the same order as the final SELECT.
     */
    private static final String BUCKET = "bucket";
    private static final String LOW = "low";
    private static final String HIGH = "high";
    private static final String STATISTICS = "freq";

    /**
     * With min 0, max 10 and 5 bins, step is 2 and the lows are 0,2,4,6,8. WIDTH_BUCKET places 3
     * in bucket 2, and places 10, the maximum, in bucket 5 because it is at or above the last low.
     * The LEFT JOIN with COALESCE reports 0 for empty buckets. The filter on high drops ranges
     * whose bounds are null. The source query is evaluated twice, once for min and max and once
     * for the counts.
     */
    private static final String QUERY_TEMPLATE =
            "WITH params AS ("
            + "SELECT MIN(${statField})::numeric AS min, MAX(${statField})::numeric AS max, ${numberOfBins} AS nbins FROM (${sourceQuery}) src), "
            + "params_final AS (SELECT min, (max-min)/nbins AS step, nbins FROM params), "
            + "buckets AS (SELECT generate_series(1,nbins) AS bucket FROM params_final), "
            + "ranges AS (SELECT bucket, min + (bucket - 1) * step AS low, min + bucket * step AS high FROM buckets, params_final), "
            + "stats AS (SELECT WIDTH_BUCKET(src.${statField}::numeric, ARRAY(SELECT low FROM ranges WHERE high IS NOT null)) AS bucket, COUNT(*) AS freq FROM (${sourceQuery}) src GROUP BY 1) "
            + "SELECT r.bucket,r.low,r.high,COALESCE(s.freq,0) AS freq FROM ranges AS r LEFT JOIN stats AS s USING(bucket) ORDER BY r.bucket";

    private final Dataset<? extends Field> inDataset;
    private final String statField;
    /**
     * A null value selects the automatic bin count in createHistogramQuery.
     */
    private final Integer bins;
    private final DatasetImporterPostgres datasetImporter;

    public HistogramTool(Dataset<? extends Field> dataset, String statField, Integer bins, DatasetImporterPostgres datasetImporter) {
        this.inDataset = dataset;
        this.statField = statField;
        this.bins = bins;
        this.datasetImporter = datasetImporter;
    }

    static List<PostgresField> createHistogramFields() {
        PostgresField fieldBucket = new PostgresField.Builder(BUCKET, FieldType.INT).build();
        PostgresField fieldLow = new PostgresField.Builder(LOW, FieldType.DOUBLE).build();
        PostgresField fieldHigh = new PostgresField.Builder(HIGH, FieldType.DOUBLE).build();
        PostgresField fieldStatistics = new PostgresField.Builder(STATISTICS, FieldType.INT).build();
        return Arrays.asList(fieldBucket, fieldLow, fieldHigh, fieldStatistics);
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {

        PostgresDataset dataset = datasetImporter.importIfNotOwned(
                inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

        List<PostgresField> fields = createHistogramFields();
        // bucket serves as the key because each bin number appears exactly once in the generated
        // result.
        EntityType<PostgresField> entityType = new EntityType<>(Collections.singletonList(BUCKET), fields);
        PostgresField statisticField = dataset.getField(statField);
        PostgresQuerySpec querySpec = new PostgresQuerySpec(createHistogramQuery(dataset, statisticField));
        List<String> columns = fields.stream().map(PostgresField::getInternalName).collect(Collectors.toList());

        PostgresSourceSql source = new PostgresSourceSql(querySpec, columns, dataset.getSource());
        PostgresDataset result = new PostgresDataset.Builder()
                .withName(dataset.getName())
                .withConnectorId(dataset.getConnectorId())
                .withEntityTypes(Collections.singletonList(entityType))
                .withSourceItems(dataset.getSourceItems())
                .withState(dataset.getState())
                .withCreated(dataset.getCreated())
                .withSource(source)
                .build();

        // The result is a query definition; the SQL only runs when the receiving side reads the
        // dataset.
        resultReceiver.update(result);

    }

    /**
     * When bins is null, n non-null values give ceil(log2 n)+1 bins when n > 1 and 1 bin
     * otherwise. For example, n = 100 gives log2 100 ≈ 6.64, which rounds up to 7, so 8 bins.
     */
    private String createHistogramQuery(PostgresDataset dataset, PostgresField statisticField) {

        EntityType<PostgresField> sourceEntityType = dataset.getEntityTypeForField(statisticField);
        // The source query selects only the statistic field from the entity type that holds it.
        String sourceQuery = dataset.getQuery(sourceEntityType, Collections.singleton(statisticField));

        // numberOfBins is put first so the ${statField} placeholders it may contain are filled afterwards
        return new StringTemplate(QUERY_TEMPLATE)
                .put("numberOfBins", bins == null ? "CASE WHEN COUNT(${statField}) > 1 THEN CEIL(LOG(2,COUNT(${statField}))+1)::int ELSE 1 END" : bins.toString())
                .put("statField", IdentifierEnquoterPostgres.ENQUOTER.enquote(statisticField.getInternalName()))
                .put("sourceQuery", sourceQuery)
                .build();
    }
}
