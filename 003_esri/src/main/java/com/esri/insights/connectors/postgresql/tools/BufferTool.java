/*
 * Picks and runs a buffer tool for a dataset based on the spatial type of its geometry field. The
 * input is first brought into PostgreSQL through the importer. It is then handed to the SDE or
 * PostGIS implementation along with the SQL runner, the extent service and the Postgres identifier
 * generator.
 */
package com.esri.insights.connectors.postgresql.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.BufferParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.tools.BufferToolSDE;
import com.esri.insights.jdbc.SQLRunner;

/**
 * Delegates to the right buffer tool implementation
 */
public class BufferTool implements Tool {

  private final Dataset<? extends Field> inDataset;
  private final BufferParameters.Params parameters;
  private final SQLRunner sqlRunner;
  private final ExtentService extentService;
  /**
   * Used to bring the input into PostgreSQL before the geometry field is inspected.
   */
  private final DatasetImporterPostgres datasetImporter;

  public BufferTool(Dataset<? extends Field> inDataset, BufferParameters.Params parameters, SQLRunner sqlRunner,
                    ExtentService extentService, DatasetImporterPostgres datasetImporter) {
    this.inDataset = inDataset;
    this.parameters = parameters;
    this.sqlRunner = sqlRunner;
    this.extentService = extentService;
    this.datasetImporter = datasetImporter;
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices,
                      CancellationService cancellationService) {
    // The import yields a PostgresDataset, so the geometry field can be read as a PostgresField
    // that has a spatial type.
    PostgresDataset postgresDataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver,
            toolServices.getQueryServiceProvider(), cancellationService);
    PostgresField geometryField = postgresDataset.getField(parameters.getGeometryField());
    SpatialType spatialType = geometryField.getSpatialType();
    // for now only support SDE and PostGIS
    Tool actualBufferTool;
    // SDE is matched by equality, while isPostGIS decides which types count as PostGIS. Any other
    // type throws IllegalStateException before any buffer work starts. The chosen tool gets the
    // same receiver, services and cancellation service.
    if (spatialType == SpatialType.SDE) {
      actualBufferTool = new BufferToolSDE(postgresDataset, parameters, sqlRunner, extentService,
              PGUtils::generatePostgresIdentifier);
    } else if (SpatialType.isPostGIS(spatialType)) {
      actualBufferTool = new BufferToolPostGIS(postgresDataset, parameters, sqlRunner, extentService,
              PGUtils::generatePostgresIdentifier);
    } else {
      throw new IllegalStateException("Unsupported spatial type: " + spatialType);
    }
    actualBufferTool.execute(resultReceiver, toolServices, cancellationService);
  }
}
