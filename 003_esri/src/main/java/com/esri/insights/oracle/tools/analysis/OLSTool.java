/*
 * Runs an ordinary least squares regression against Oracle and reports the statistics to the
 * result receiver. The input is imported if needed, and the X and Y fields are resolved by name.
 * Means and standard deviations computed from a source query over those fields feed the regression
 * matrix. The matrix yields formulas, and all three feed the final regression statistics.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.OLSParameters;
import com.esri.insights.api.analysis.regression.RegressionStats;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.oracle.tools.toolutils.RegressionUtils;
import com.esri.insights.regression.MeanStddevResults;
import com.esri.insights.regression.RegressionQueryResults;
import com.esri.insights.regression.StatsUtils;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OLSTool implements Tool {
  private final Dataset<? extends Field> inDataset;
  private final OLSParameters.Params olsParameter;
  private final OracleRunner sqlRunner;
  private final DatasetImporterOracle datasetImporter;

  public OLSTool(Dataset<? extends Field> inDataset, OLSParameters ols,
                 OracleRunner sqlRunner,
                 DatasetImporterOracle datasetImporter) {
    this.inDataset = inDataset;
    // Only the inner Params are kept; the X and Y field names are read from them when execute
    // runs.
    this.olsParameter = ols.getParams();
    this.sqlRunner = sqlRunner;
    this.datasetImporter = datasetImporter;
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    OracleDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

    // Names are resolved on the imported dataset, not the input, so each X and Y name must exist
    // there.
    List<OracleField> xfields = olsParameter.getXfields().stream().map(dataset::getField).collect(Collectors.toList());
    OracleField yfield = dataset.getField(olsParameter.getYfield());

    // Y is appended after the X fields. The combined list selects the entity type and the source
    // query used by every later step.
    List<OracleField> usedFields = Stream.concat(xfields.stream(), Stream.of(yfield)).collect(Collectors.toList());
    EntityType<OracleField> sourceEntityType = dataset.getEntityTypeForFields(usedFields);
    QuerySpecification sourceQuery = dataset.getQuerySpec(sourceEntityType, usedFields);

    // Each step depends on the previous one. The stats feed generateMatrix, the matrix results
    // feed getFormulas, and all of them go to getRegressionStats, so this order must hold.
    MeanStddevResults stats = RegressionUtils.getMeanStddevResults(this.sqlRunner, sourceQuery, xfields, yfield, cancellationService);
    RegressionQueryResults results = RegressionUtils.generateMatrix(this.sqlRunner, sourceQuery, xfields, yfield, stats, null, cancellationService);
    StatsUtils.Formulas formulas = RegressionUtils.getFormulas(results, xfields);
    // Key fields come from the chosen entity type applied to the dataset's fields. The formula
    // parts are passed through individually as produced by getFormulas.
    RegressionStats regressionStats = RegressionUtils.getRegressionStats(this.sqlRunner, sourceEntityType.getKeyFields(dataset.getFields()), sourceQuery, xfields, yfield, results, stats, formulas.sql, formulas.sqlZ, formulas.lag,
            formulas.str, formulas.strZ, dataset.getConnectorId(), cancellationService);
    // Only the regression statistics are reported; no output dataset is built here.
    resultReceiver.update(regressionStats);
  }

}
