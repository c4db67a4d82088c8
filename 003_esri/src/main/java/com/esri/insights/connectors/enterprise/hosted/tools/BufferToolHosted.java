/*
 * Runs a buffer analysis by first getting the input as a PostgresDataset through the importer,
 * then handing all buffer work to BufferToolSDE. The constructor only stores its arguments;
 * execute does both steps and passes the same result receiver, tool services and cancellation
 * service through each.
 */
package com.esri.insights.connectors.enterprise.hosted.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.tools.BufferToolSDE;
import com.esri.insights.jdbc.SQLRunner;

import java.util.function.Function;
import java.util.function.UnaryOperator;

public class BufferToolHosted implements Tool {

  private final Dataset<? extends Field> inDataset;
  private final BufferParameters.Params bufferParameters;
  private final SQLRunner sqlRunner;
  private final DatasetImporterPostgres datasetImporter;
  private final ExtentService extentService;
  /**
   * Held as a Function although the constructor takes a UnaryOperator, which is a Function from
   * String to String; it is passed on unchanged to BufferToolSDE.
   */
  private final Function<String, String> uniqueNameGenerator;

  public BufferToolHosted(Dataset<? extends Field> inDataset,
                          BufferParameters.Params params,
                          PostgreSQLRunner sqlRunner,
                          ExtentService extentService,
                          UnaryOperator<String> uniqueNameGenerator,
                          DatasetImporterPostgres datasetImporter) {
    this.inDataset = inDataset;
    this.bufferParameters = params;
    this.extentService = extentService;
    this.uniqueNameGenerator = uniqueNameGenerator;
    this.sqlRunner = sqlRunner;
    this.datasetImporter = datasetImporter;
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    // The import has to come first because BufferToolSDE is built from a PostgresDataset, not the
    // generic input dataset; the importer also gets the query service provider and the
    // cancellation service.
    PostgresDataset dataset = datasetImporter.importIfNotOwned(inDataset,
      resultReceiver,
      toolServices.getQueryServiceProvider(),
      cancellationService);
    // A fresh BufferToolSDE is built on every call from the stored parameters, SQL runner, extent
    // service and name generator, so repeated executions share those objects.
    new BufferToolSDE(dataset, bufferParameters, sqlRunner, extentService, uniqueNameGenerator)
      .execute(resultReceiver, toolServices, cancellationService);
  }
}
