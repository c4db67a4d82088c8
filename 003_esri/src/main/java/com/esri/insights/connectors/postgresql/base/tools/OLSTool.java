/*
 * Runs an OLS regression on the input dataset inside PostgreSQL and hands the resulting
 * RegressionStats to the result receiver. The constructor only stores its inputs; execute does all
 * the work. It gets a PostgresDataset through the importer, resolves the x and y fields, and
 * builds one source query over them. It then calls RegressionUtils in a fixed order: means and
 * standard deviations first, then the matrix that consumes them, then formulas derived from the
 * matrix, and last the statistics that take every earlier output.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.OLSParameters;
import com.esri.insights.api.analysis.regression.RegressionStats;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.RegressionUtils;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.regression.MeanStddevResults;
import com.esri.insights.regression.RegressionQueryResults;
import com.esri.insights.regression.StatsUtils;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * OLS Tool implementation for PostgreSQL.
 */
public class OLSTool implements Tool {
    private final Dataset<? extends Field> inDataset;
    private final OLSParameters.Params olsParameter;
    private final SQLRunner sqlRunner;
    private final DatasetImporterPostgres datasetImporter;


    /**
     * Only the Params object is kept, so getParams is read once here and later changes to ols are
     * not seen by execute.
     */
    public OLSTool(Dataset<? extends Field> inDataset, OLSParameters ols, SQLRunner sqlRunner, DatasetImporterPostgres datasetImporter) {
        this.inDataset = inDataset;
        this.olsParameter = ols.getParams();
        this.sqlRunner = sqlRunner;
        this.datasetImporter = datasetImporter;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {

        // All later SQL runs through sqlRunner against this PostgresDataset, not against
        // inDataset, so field lookups below must use the imported dataset.
        PostgresDataset dataset = datasetImporter.importIfNotOwned(
                inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

        List<PostgresField> xfields = olsParameter.getXfields().stream()
                .map(dataset::getField)
                .collect(Collectors.toList());
        PostgresField yfield = dataset.getField(olsParameter.getYfield());
        // The x fields keep their parameter order and y is appended last; the entity type and
        // source query must cover every field the regression reads.
        List<PostgresField> usedFields = Stream.concat(xfields.stream(), Stream.of(yfield)).collect(Collectors.toList());

        EntityType<PostgresField> sourceEntityType = dataset.getEntityTypeForFields(usedFields);
        String sourceQuery = dataset.getQuery(sourceEntityType, usedFields);

        // Computed first because both generateMatrix and getRegressionStats take these means and
        // standard deviations as input.
        MeanStddevResults stats = RegressionUtils.getMeanStddevResults(sqlRunner, sourceQuery, xfields, yfield, cancellationService);
        RegressionQueryResults results = RegressionUtils.generateMatrix(
                sqlRunner, sourceQuery, xfields, yfield, stats, null, cancellationService); //FIXME support filter for OLS and GWR
        // The formulas come from the matrix results, and their SQL, Z-score, lag and string
        // variants all feed the final statistics query.
        StatsUtils.Formulas formulas = RegressionUtils.getFormulas(results, xfields);
        // The entity type's key fields are passed so the statistics step can identify individual
        // rows of the source query.
        RegressionStats regressionStats = RegressionUtils.getRegressionStats(
                sqlRunner, sourceEntityType.getKeyFields(dataset.getFields()), sourceQuery, xfields, yfield, results, stats, formulas.sql, formulas.sqlZ, formulas.lag, formulas.str, formulas.strZ, dataset.getConnectorId(),
                cancellationService);

        resultReceiver.update(regressionStats);
    }
}
