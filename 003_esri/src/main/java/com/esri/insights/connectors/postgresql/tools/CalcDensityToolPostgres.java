/*
 * Adapts the generic density tool to PostgreSQL by overriding two hooks. getInputDataset brings
 * the input into PostgreSQL. generateResult turns the computed features into a dataset through
 * GPToolUtils, using this tool's own SQL runner and extent service.
 */
package com.esri.insights.connectors.postgresql.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.CalcDensityParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.tools.toolutils.GPToolUtils;
import com.esri.insights.gp.CalcDensityTool;
import com.esri.insights.gp.FeatureLayerGeometryField;

import java.util.Collection;
import java.util.Iterator;

import javax.sql.DataSource;

public class CalcDensityToolPostgres extends CalcDensityTool<PostgresField> {
  private final DatasetImporterPostgres datasetImporter;
  private final PostgreSQLRunner sqlRunner;
  private final ExtentService extentService;

  public CalcDensityToolPostgres(Dataset<? extends Field> inDataset, CalcDensityParameters toolParameters,
                                 DatasetImporterPostgres datasetImporter, DataSource dataSource,
                                 RequestService requestService, ExtentService extentService) {
    super(requestService, inDataset, toolParameters);
    // The runner is built here from the data source rather than passed in, and this class uses it
    // only when generating the result.
    this.sqlRunner = new PostgreSQLRunner(dataSource);
    this.datasetImporter = datasetImporter;
    this.extentService = extentService;
  }

  @Override
  protected Dataset<PostgresField> getInputDataset(ResultReceiver resultReceiver, QueryServiceProvider queryServiceProvider,
                                                   CancellationService cancellationService) {
    // inDataset is inherited from the base tool; importing it yields a dataset whose fields are
    // PostgresFields.
    return datasetImporter.importIfNotOwned(inDataset, resultReceiver, queryServiceProvider, cancellationService);
  }


  @Override
  protected Result generateResult(Dataset<PostgresField> dataset,
                                  Collection<com.esri.insights.api.featurelayer.Field> featurelayerFields,
                                  FeatureLayerGeometryField serviceGeometryField, String layerKeyFieldName,
                                  Iterator<Feature> featureIterator, ResultReceiver resultReceiver,
                                  CancellationService cancellationService) {

    // parameters is inherited from the base tool; the shape field is looked up by the configured
    // geometry field name and passed on as the output's shape field.
    PostgresField shapeField = dataset.getField(parameters.getGeometryField());

    // The input dataset's name, the output field name and the fixed clause WHERE CLASS <> 1 are
    // passed through unchanged; how they are used is left to GPToolUtils.generateDataset.
    return GPToolUtils.generateDataset(featurelayerFields, serviceGeometryField, featureIterator, layerKeyFieldName,
            dataset, sqlRunner, parameters.getOutField(), shapeField, inDataset.getName(), extentService,
            "WHERE CLASS <> 1", resultReceiver, cancellationService);
  }
}
