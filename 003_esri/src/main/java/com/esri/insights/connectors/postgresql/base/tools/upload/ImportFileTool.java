/*
 * Imports one table of an uploaded file into PostgreSQL. execute takes the CommonTable from the
 * parameters and builds a format-specific parser and an UploadFile writer. It streams the parsed
 * records into the database through InsertService using WKB geometry, then registers the new table
 * as a reference and sends the resulting dataset to the receiver. Parser selection follows the
 * same order as file analysis, except that CSV and GeoJSON are given the requested table name.
 */
package com.esri.insights.connectors.postgresql.base.tools.upload;

import com.esri.insights.ShapeFileUtils;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.InsertService;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.ImportFileParameters;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.api.utils.GeoJsonFileUtils;
import com.esri.insights.commonfile.operations.fileupload.IFileUpload;
import com.esri.insights.connectors.postgresql.SpatialType;
import com.esri.insights.connectors.postgresql.base.SpatialReferenceService;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.csvparser.upload.UploadCsvFile;
import com.esri.insights.geojsonparser.upload.UploadGeoJsonFile;
import com.esri.insights.shapefileparser.upload.UploadShapeFile;
import com.esri.insights.xlsxparser.upload.UploadExcelFile;

import java.util.List;
import java.util.stream.Stream;

import javax.sql.DataSource;

public class ImportFileTool implements Tool {
  private static final Logger LOG = LoggerFactory.getLogger(ImportFileTool.class);
  protected final String connectorId;
  protected ImportFileParameters importFileParametersParameters;
  /**
   * Used only to build the UploadFile writer; rows are inserted through insertService.
   */
  protected DataSource datasource;
  protected SpatialReferenceService spatialReferenceService;
  protected SpatialType spatialType;
  private InsertService<PostgresDataset> insertService;

  /**
   * Only stores its collaborators; nothing is opened or read until execute.
   */
  public ImportFileTool(ImportFileParameters importFileParametersParameters,
      DataSource datasource,
      String connectorId,
      SpatialReferenceService spatialReferenceService,
      SpatialType spatialType,
      InsertService<PostgresDataset>insertService) {
    this.importFileParametersParameters = importFileParametersParameters;
    this.datasource = datasource;
    this.connectorId = connectorId;
    this.spatialReferenceService = spatialReferenceService;
    this.spatialType = spatialType;
    this.insertService = insertService;
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    try {
      // Try-with-resources closes the record stream first and then the CommonTable, on success or
      // failure.
      try (CommonTable commonTable = importFileParametersParameters.getCommonTable()) {
        IFileUpload fileUpload = createFileUpload(resultReceiver, cancellationService);
        UploadFile uploadFile = createUploadFile();
        // Each element holds one row's values and is consumed through an iterator by
        // insertValuesToDatabase.
        try (Stream<List<Object>> records = fileUpload.createRecordStream(commonTable)) {
          QueryService.GeometryFormat format = getGeometryFormat();
          UploadFile.Result result =
              uploadFile.insertValuesToDatabase(insertService, commonTable,
                  format, records.iterator(), cancellationService);
          // Registration and the dataset update happen only after the insert has returned.
          resultReceiver.addReference(new Reference(Reference.Type.TABLE, result.tableId));
          resultReceiver.update(result.dataset);
        }
      }
    } catch (Exception e) {
     // Catches failures from parsing, inserting and closing alike, logs them and rethrows through
     // InsightsException.propagate.
     LOG.error( "error in uploading file "+e);
     throw InsightsException.propagate(e);
    }
  }

  /**
   * Protected factory, so a subclass can substitute its own writer.
   */
  protected UploadFile createUploadFile() {
    return new UploadFile(datasource, spatialReferenceService, spatialType, connectorId);
  }

  /**
   * Geometry is handed to the insert as WKB unless a subclass overrides this.
   */
  protected QueryService.GeometryFormat getGeometryFormat() {
    return QueryService.GeometryFormat.WKB;
  }

  protected IFileUpload createFileUpload(ResultReceiver resultReceiver, CancellationService cancellationService) {
    ImportFileFormat fileFormat = importFileParametersParameters.getFileFormat();
    if (fileFormat == ImportFileFormat.XLSX) {
      return new UploadExcelFile(importFileParametersParameters.getFilePath(), resultReceiver, connectorId, null, cancellationService);
    }
    if (fileFormat == ImportFileFormat.CSV) {
      // Here the target table name, not a base file name, is passed to the CSV parser.
      return new UploadCsvFile(importFileParametersParameters.getFilePath(), importFileParametersParameters.getTableName(), resultReceiver, connectorId,
          null, cancellationService);

    }
    if (ShapeFileUtils.isValidShapeFile(fileFormat, importFileParametersParameters.getFilePath())) {
      return new UploadShapeFile(importFileParametersParameters.getFilePath(), resultReceiver, connectorId,
          null, cancellationService);
    }
    if (GeoJsonFileUtils.isValidGeoJsonFile(fileFormat, importFileParametersParameters.getFilePath())) {
      // GeoJSON likewise receives the target table name along with the file format.
      return new UploadGeoJsonFile(importFileParametersParameters.getFilePath(), importFileParametersParameters.getTableName(), fileFormat, resultReceiver, connectorId,
          null, cancellationService);
    }
    // Thrown when the format matches no parser.
    Errors errorCode = Errors.UNKNOWN_FILE_EXTENSION;
    throw errorCode.exception();
  }
}
