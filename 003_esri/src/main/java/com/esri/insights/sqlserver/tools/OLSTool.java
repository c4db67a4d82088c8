/*
 * Runs a regression of one y field on a list of x fields inside SQL Server and sends the resulting
 * statistics to the result receiver. execute first gets the input as a SQL Server dataset,
 * resolves the fields and builds one source query over them. RegressionUtils then runs in a fixed
 * order, because each step consumes the previous output: means and standard deviations feed the
 * matrix, the matrix yields the formulas, and all three feed the final statistics.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.OLSParameters;
import com.esri.insights.api.analysis.regression.RegressionStats;
import com.esri.insights.regression.MeanStddevResults;
import com.esri.insights.regression.RegressionQueryResults;
import com.esri.insights.regression.StatsUtils;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.esri.insights.sqlserver.tools.toolutils.RegressionUtils;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OLSTool implements Tool {
    private final Dataset<? extends Field> dataset;
    private final OLSParameters.Params params;
    private final SQLServerSQLRunner sqlRunner;
    private final DatasetImporterSqlServer datasetImporter;

    public OLSTool(Dataset<? extends Field> dataset, OLSParameters ols,
            SQLServerSQLRunner sqlRunner, DatasetImporterSqlServer datasetImporter) {
        this.dataset = dataset;
        this.params = ols.getParams();
        this.datasetImporter = datasetImporter;
        this.sqlRunner = sqlRunner;
    }

    @Override
    public void execute(ResultReceiver resultReceiver,
            ToolServices toolServices, CancellationService cancellationService) {

        // importIfNotOwned yields a SqlServerDataset whatever the input dataset is, so the field
        // lookups and query specs below are SQL Server ones.
        SqlServerDataset inDataset = datasetImporter.importIfNotOwned(dataset,
                resultReceiver, toolServices.getQueryServiceProvider(),
                cancellationService);
        List<SqlServerField> xfields = params.getXfields().stream()
                .map(inDataset::getField).collect(Collectors.toList());

        SqlServerField yfield = inDataset.getField(params.getYfield());

        // y is appended after the x fields; this one list chooses the entity type and the columns
        // of the source query, so the query covers every field the regression reads.
        List<SqlServerField> usedFields = Stream
                .concat(xfields.stream(), Stream.of(yfield))
                .collect(Collectors.toList());

        EntityType<SqlServerField> sourceEntityType = inDataset
                .getEntityTypeForFields(usedFields);

        QuerySpecification sourceQuery = inDataset.getQuerySpec(sourceEntityType, usedFields);

        MeanStddevResults stats = RegressionUtils.getMeanStddevResults(
                sqlRunner, sourceQuery, xfields, yfield, cancellationService);
        RegressionQueryResults results = RegressionUtils.generateMatrix(
                sqlRunner, sourceQuery, xfields, yfield, stats, null, cancellationService);

        StatsUtils.Formulas formulas = RegressionUtils.getFormulas(results,
                xfields);

        // The connector id comes from the input dataset, not the imported one; the key fields come
        // from the entity type chosen above.
        RegressionStats regressionStats = RegressionUtils.getRegressionStats(sqlRunner,
                sourceEntityType.getKeyFields(inDataset.getFields()), sourceQuery,
                xfields, yfield, results, stats, formulas.sql, formulas.sqlZ,
                formulas.lag, formulas.str, formulas.strZ,
                dataset.getConnectorId(), cancellationService);

        resultReceiver.update(regressionStats);

    }

}
