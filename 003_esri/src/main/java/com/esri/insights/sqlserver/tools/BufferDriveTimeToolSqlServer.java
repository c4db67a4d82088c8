/*
 * Connects the generic drive-time buffer tool to SQL Server. The base tool gets its input through
 * getInputDataset, which copies the input dataset into SQL Server unless it is already owned
 * there. It counts features through getFeatureCount and writes its output through generateResult,
 * which passes the layer fields, geometry field, key name and features to
 * SqlServerGPToolUtils.generateDataset. The same input dataset is used both to import from and to
 * name the output.
 */
package com.esri.insights.sqlserver.tools;

import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.gp.FeatureLayerGeometryField;
import com.esri.insights.gp.buffer.BufferDriveTimeTool;
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.sql.DataSource;

/**
 * Creates a driving time from incoming points and its attributes as fields and returns a new analyzed layer
 */
public class BufferDriveTimeToolSqlServer
    extends BufferDriveTimeTool<SqlServerField> {

  private final DatasetImporterSqlServer datasetImporter;
  private final DataSource dataSource;
  private final SQLServerSQLRunner sqlRunner;
  /**
   * The original input, kept for the import and for its name, which is passed on to the output
   * dataset.
   */
  private final Dataset<? extends Field> inDataset;

  public BufferDriveTimeToolSqlServer(RequestService requestService,
      Dataset<? extends Field> inDataset,
      BufferParameters.Params params,
      DatasetImporterSqlServer datasetImporter,
      DataSource dataSource,
      SQLServerSQLRunner sqlRunner) {
    super(requestService, params);
    this.inDataset = inDataset;
    this.datasetImporter = datasetImporter;
    this.dataSource = dataSource;
    this.sqlRunner = sqlRunner;
  }

  @Override
  protected Dataset<SqlServerField> getInputDataset(ResultReceiver resultReceiver, QueryServiceProvider queryServiceProvider) {
    // Returns the dataset as is when it already belongs to this connector; otherwise it is
    // imported into SQL Server using the receiver and query services passed in.
    return datasetImporter.importIfNotOwned(inDataset, resultReceiver, queryServiceProvider);
  }

  @Override
  protected Result generateResult(Dataset<SqlServerField> dataset,
      Collection<com.esri.insights.api.featurelayer.Field> layerFields,
      FeatureLayerGeometryField layerGeometryField,
      String layerKeyFieldName,
      Iterator<Feature> featureIterator,
      ResultReceiver resultReceiver) {
    // Hands the features to SqlServerGPToolUtils.generateDataset, using the buffer parameters'
    // output field and the input dataset's name, with an empty string and null for the last two
    // arguments.
    return SqlServerGPToolUtils
        .generateDataset(layerFields,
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

  @Override
  protected Integer getFeatureCount(Dataset<? extends Field> dataset) {
    // The dataset passed in must be a SqlServerDataset; any other type fails this cast with a
    // ClassCastException.
    SqlServerDataset sqlServerDataset = (SqlServerDataset) dataset;
    SqlServerField geometryField = sqlServerDataset.getField(parameters.getGeometryField());
    EntityType<SqlServerField> entityType = sqlServerDataset.getEntityTypeForField(geometryField);
    // The count query covers only the entity type that owns the geometry field and selects only
    // that column.
    QuerySpecification querySpec = sqlServerDataset.getQuerySpec(entityType, Collections.singletonList(geometryField));
    return SqlServerGPToolUtils.getFeatureCount(sqlRunner, querySpec);
  }
}
