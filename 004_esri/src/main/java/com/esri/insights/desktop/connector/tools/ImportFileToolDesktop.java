/*
 * Adapts the inherited PostgreSQL file import for desktop by overriding three hooks of the base
 * ImportFileTool. Two hooks test FgdbUtils.isValidFgdb on the same file path and format. A file
 * geodatabase therefore gets the FGDB uploader and the Java geometry format, while any other file
 * keeps the base behaviour. The upload-file hook always returns UploadFileDesktop, which adds
 * geodatabase subtype and domain handling when it builds the entity type.
 */
package com.esri.insights.desktop.connector.tools;

import com.esri.insights.FgdbUtils;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.ImportFileParameters;
import com.esri.insights.commonfile.operations.fileupload.IFileUpload;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.SpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.tools.upload.ImportFileTool;
import com.esri.insights.connectors.postgresql.base.tools.upload.UploadFile;
import com.esri.insights.fgdbparser.upload.UploadFgdb;

import javax.sql.DataSource;

public class ImportFileToolDesktop extends ImportFileTool {

  public ImportFileToolDesktop(ImportFileParameters importFileParametersParameters,
                               DataSource datasource,
                               String connectorId,
                               SpatialReferenceService spatialReferenceService,
                               SpatialType spatialType,
                               InsertService<PostgresDataset> insertService) {
    super(importFileParametersParameters, datasource, connectorId, spatialReferenceService, spatialType, insertService);
  }

  @Override
  protected UploadFile createUploadFile() {
    // Returned for every file type; its extra handling applies only when a table is an FgdbTable.
    return new UploadFileDesktop(datasource, spatialReferenceService, spatialType, connectorId);
  }

  @Override
  protected QueryService.GeometryFormat getGeometryFormat() {
    // Must agree with createFileUpload below. Both test the same condition, so a geodatabase read
    // by UploadFgdb has its geometry reported as JAVA_GEOMETRY, and other files keep both base
    // choices together.
    if (FgdbUtils.isValidFgdb(importFileParametersParameters.getFilePath(), importFileParametersParameters.getFileFormat())) {
      return QueryService.GeometryFormat.JAVA_GEOMETRY;
    } else {
      return super.getGeometryFormat();
    }
  }

  @Override
  protected IFileUpload createFileUpload(ResultReceiver resultReceiver, CancellationService cancellationService) {
    if (FgdbUtils.isValidFgdb(importFileParametersParameters.getFilePath(), importFileParametersParameters.getFileFormat())) {
      // The null argument is passed exactly as in the analyze step's uploader, so the analysis and
      // the import read the geodatabase the same way.
      return new UploadFgdb(importFileParametersParameters.getFilePath(), resultReceiver, connectorId, null, cancellationService);
    } else {
      return super.createFileUpload(resultReceiver, cancellationService);
    }
  }
}
