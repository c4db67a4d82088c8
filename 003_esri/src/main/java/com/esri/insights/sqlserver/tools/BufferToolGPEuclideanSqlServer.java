/*
 * Connects the generic Euclidean buffer tool to SQL Server. getInputDataset imports the input into
 * SQL Server unless it is already owned there. generateResult writes the buffered features
 * produced by the base tool into a new dataset through SqlServerGPToolUtils.generateDataset, named
 * after the input dataset.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.gp.FeatureLayerGeometryField;
import com.esri.insights.gp.buffer.BufferToolGPEuclidean;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.dataset.SqlServerField;

import java.util.Collection;
import java.util.Iterator;

import javax.sql.DataSource;

/**
 * Calculates a buffer geometry around incoming points, preserves their attributes in fields and returns a new analyzed dataset
 */
public class BufferToolGPEuclideanSqlServer extends BufferToolGPEuclidean<SqlServerField> {
  private final DatasetImporterSqlServer datasetImporter;
  private final DataSource dataSource;
  /**
   * The original input; it is imported by getInputDataset, and its name is passed on when the
   * output is generated.
   */
  private final Dataset<? extends Field> inDataset;

  public BufferToolGPEuclideanSqlServer(
      RequestService requestService,
      Dataset<? extends com.esri.insights.api.analysis.Field> inDataset,
      BufferParameters.Params params,
      DatasetImporterSqlServer datasetImporter,
      DataSource dataSource){
    super(requestService, params);
    this.inDataset = inDataset;
    this.datasetImporter = datasetImporter;
    this.dataSource = dataSource;
  }

  @Override
  protected Dataset<SqlServerField> getInputDataset(ResultReceiver resultReceiver, QueryServiceProvider queryServiceProvider){
    // Imports the input through the shared importer only when the connector does not already own
    // it, so an owned dataset is used in place.
    return datasetImporter.importIfNotOwned(inDataset, resultReceiver, queryServiceProvider);
  }

  @Override
  protected Result generateResult(
      Dataset<SqlServerField> dataset,
      Collection<com.esri.insights.api.featurelayer.Field> layerFields,
      FeatureLayerGeometryField layerGeometryField,
      String layerKeyFieldName,
      Iterator<Feature> featureIterator,
      ResultReceiver resultReceiver) {
    // Passes the layer fields, geometry field, features and key name through, using the buffer's
    // output field name and the input dataset's name, with an empty string and null for the last
    // two arguments.
    return SqlServerGPToolUtils.generateDataset(
        layerFields,
        layerGeometryField,
        featureIterator,
        layerKeyFieldName,
        dataset,
        dataSource,
        parameters.getOutField(),
        inDataset.getName(),
        "",
        null);
  }
}
