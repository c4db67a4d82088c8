/*
 * Runs an ordinary least squares regression in SAP HANA as a single execute call. It first imports
 * the input dataset into HANA if it is not already owned, then resolves the explanatory fields and
 * the dependent field against the imported copy. Next it builds one source query over the entity
 * type that covers all of those fields. After that it computes the means and standard deviations,
 * then the regression matrix, then the formulas and finally the regression statistics, each step
 * consuming the output of the step before it. Only the finished statistics are passed to the
 * result receiver.
 */
package com.esri.insights.saphana.tools;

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
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.esri.insights.saphana.tools.toolutils.RegressionUtils;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OLSTool implements Tool {

    private final Dataset<? extends Field> dataset;
    private final OLSParameters.Params olsParameter;
    private final HanaSQLRunner sqlRunner;
    private final DatasetImporterHana hanaDatasetImporter;

    public OLSTool(Dataset<? extends Field> dataset, OLSParameters ols, HanaSQLRunner sqlRunner, DatasetImporterHana hanaDatasetImporter) {
        this.dataset = dataset;
        // Only the inner Params of the OLS parameters are kept; the wrapper is not used after
        // construction.
        this.olsParameter = ols.getParams();
        this.sqlRunner = sqlRunner;
        this.hanaDatasetImporter = hanaDatasetImporter;
    }

    @Override
    public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        // Later field lookups go through this imported dataset rather than the original, so the
        // HanaField objects match the dataset that the SQL runs against.
        HanaDataset inDataset = hanaDatasetImporter.importIfNotOwned(
                this.dataset,
                resultReceiver,
                toolServices.getQueryServiceProvider(),
                cancellationService);

        List<HanaField> xfields = olsParameter.getXfields().stream().map(inDataset::getField).collect(Collectors.toList());
        HanaField yfield = inDataset.getField(olsParameter.getYfield());

        // The X fields come first, followed by Y. The entity type and the query must cover every
        // field that the regression reads.
        List<HanaField> usedFields = Stream.concat(xfields.stream(), Stream.of(yfield)).collect(Collectors.toList());
        EntityType<HanaField> sourceEntityType = inDataset.getEntityTypeForFields(usedFields);
        HanaQuery sourceQuery = inDataset.getQuerySpec(sourceEntityType, usedFields);

        // These means and standard deviations feed both the matrix step and the final statistics
        // step.
        MeanStddevResults stats = RegressionUtils.getMeanStddevResults(sqlRunner, sourceQuery, xfields, yfield, cancellationService);
        RegressionQueryResults results = RegressionUtils.generateMatrix(sqlRunner, sourceQuery, xfields, yfield, stats, null, cancellationService);
        // The formulas come from the matrix results. Their sql, sqlZ, lag, str and strZ parts are
        // all passed on to the statistics step.
        StatsUtils.Formulas formulas = RegressionUtils.getFormulas(results, xfields);
        // The key fields are taken from the source entity type, out of all the imported dataset's
        // fields. The connector id is read from the original dataset.
        RegressionStats regressionStats =  RegressionUtils.getRegressionStats(sqlRunner,
                sourceEntityType.getKeyFields(inDataset.getFields()),
                sourceQuery,
                xfields,
                yfield,
                results,
                stats,
                formulas.sql,
                formulas.sqlZ,
                formulas.lag,
                formulas.str,
                formulas.strZ,
                dataset.getConnectorId(),
                cancellationService
        );
        // A single update at the end; no intermediate results are reported to the receiver.
        resultReceiver.update(regressionStats);
    }
}
