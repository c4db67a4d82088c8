/*
 * Routes a find-nearest request to a PostGIS or SDE implementation, chosen by the spatial type of
 * the two selected geometry fields. execute first turns both input datasets into Postgres datasets
 * through the importer. It then looks up the geometry fields named in the parameters and checks
 * that both share one non-null spatial type. Finally it builds the matching tool and runs it with
 * the same receiver, services and cancellation handle. The extent service goes to either tool, and
 * the ST_Geometry release is consulted only on the SDE path.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.FindNearestParameters;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.ExtentService;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.STGeometryRelease;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.jdbc.SQLRunner;

import java.util.function.Function;

public class FindNearestTool implements Tool {

  protected final Dataset<? extends Field> inDataset;
  protected final Dataset<? extends Field> inNearDataset;
  protected final FindNearestParameters.Params params;
  protected final SQLRunner sqlRunner;
  protected final Function<String, String> uniqueColumnNameGenerator;
  private final DatasetImporterPostgres datasetImporter;
  private final ExtentService extentService;
  private final STGeometryRelease stGeometryRelease;

  public FindNearestTool(Dataset<? extends Field> dataset, Dataset<? extends Field> nearDataset, FindNearestParameters.Params params, SQLRunner sqlRunner,
                         Function<String, String> uniqueColumnNameGenerator, DatasetImporterPostgres datasetImporter, ExtentService extentService, STGeometryRelease stGeometryRelease) {
    this.params = params;
    inDataset = dataset;
    inNearDataset = nearDataset;
    this.sqlRunner = sqlRunner;
    this.uniqueColumnNameGenerator = uniqueColumnNameGenerator;
    this.datasetImporter = datasetImporter;
    this.extentService = extentService;
    this.stGeometryRelease = stGeometryRelease;
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    // The importer yields a PostgresDataset for each input, so the field lookups below can read
    // Postgres column metadata such as the spatial type.
    PostgresDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);
    PostgresDataset nearDataset = datasetImporter.importIfNotOwned(inNearDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

    PostgresField geometryField = dataset.getField(params.getGeometryField());
    PostgresField nearGeometryField = nearDataset.getField(params.getNearGeometryField());

    // Rejects a null spatial type on either side as well as a mismatch, because each delegate
    // below assumes one spatial type for both fields.
    if (geometryField.getSpatialType() == null || nearGeometryField.getSpatialType() == null || geometryField.getSpatialType() != nearGeometryField
            .getSpatialType()) {
      throw new IllegalStateException(
              "Cannot find nearest between different spatial types. From: " + geometryField.getSpatialType() + " Near: " + nearGeometryField.getSpatialType());
    }

    SpatialType spatialType = geometryField.getSpatialType();

    Tool findNearest;
    // Any PostGIS variant selects the PostGIS tool, and both delegates get
    // PGUtils::generatePostgresIdentifier as their column-name generator.
    if (SpatialType.isPostGIS(spatialType)) {
      findNearest = new FindNearestToolPostGIS(dataset, nearDataset, params, sqlRunner, PGUtils::generatePostgresIdentifier, extentService);
    } else if (spatialType == SpatialType.SDE) {
      // The SDE tool is told whether the ST_Geometry release supports a distance operator.
      findNearest = new FindNearestToolSDE(dataset, nearDataset, params, sqlRunner, PGUtils::generatePostgresIdentifier,
                                           extentService, stGeometryRelease.supportsDistanceOperator());
    } else {
      throw new IllegalStateException("Unsupported spatial type: " + spatialType);
    }
    findNearest.execute(resultReceiver, toolServices, cancellationService);
  }
}
