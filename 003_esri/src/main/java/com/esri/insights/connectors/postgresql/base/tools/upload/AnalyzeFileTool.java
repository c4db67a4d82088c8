/*
 * Inspects an uploaded file and reports its tables without importing anything. analyze picks a
 * parser: XLSX and CSV by declared format, shapefile and GeoJSON through validity checks on format
 * and path. It asks that parser for its CommonTable list and wraps the table names, the tables and
 * the format in a FileAnalysis, which execute passes to the result receiver. A file matching none
 * of these raises UNKNOWN_FILE_EXTENSION.
 */
package com.esri.insights.connectors.postgresql.base.tools.upload;

import com.esri.insights.ShapeFileUtils;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.AnalyzeFileParameters;
import com.esri.insights.api.analysis.FileAnalysis;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.api.utils.GeoJsonFileUtils;
import com.esri.insights.commonfile.operations.fileupload.IFileUpload;
import com.esri.insights.csvparser.upload.UploadCsvFile;
import com.esri.insights.geojsonparser.upload.UploadGeoJsonFile;
import com.esri.insights.shapefileparser.upload.UploadShapeFile;
import com.esri.insights.xlsxparser.upload.UploadExcelFile;

import java.util.List;
import java.util.stream.Collectors;

public class AnalyzeFileTool implements Tool {
  protected final String connectorId;
  protected AnalyzeFileParameters analyzeFileParameters;

  public AnalyzeFileTool(AnalyzeFileParameters analyzeFileParameters, String connectorId) {
    this.analyzeFileParameters = analyzeFileParameters;
    this.connectorId = connectorId;
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    resultReceiver.update(analyze(resultReceiver, cancellationService));
  }

  /**
   * The checks run in order and the first match wins, so an XLSX or CSV format never reaches the
   * shapefile or GeoJSON tests.
   */
  protected FileAnalysis analyze(ResultReceiver resultReceiver, CancellationService cancellationService) {
    ImportFileFormat fileFormat = analyzeFileParameters.getFileFormat();
    if (fileFormat == ImportFileFormat.XLSX) {
      // Table names come from the parser; the XLSX parser is given only the path, not a base file
      // name.
      IFileUpload fileUploader = new UploadExcelFile(analyzeFileParameters.getFilePath(), resultReceiver, connectorId, null, cancellationService);
      List<CommonTable> commonTables = fileUploader.getCommonTable();

      return new FileAnalysis(commonTables.stream().map(CommonTable::getTableName).collect(Collectors.toList()),
          commonTables,
          fileFormat);
    }
    if (fileFormat == ImportFileFormat.CSV) {
      // CSV also receives the base file name from the parameters.
      IFileUpload fileUploader = new UploadCsvFile(analyzeFileParameters.getFilePath(),
          analyzeFileParameters.getBaseFileName(),
          resultReceiver, connectorId, null, cancellationService);
      List<CommonTable> commonTables = fileUploader.getCommonTable();

      return new FileAnalysis(commonTables.stream().map(CommonTable::getTableName).collect(Collectors.toList()),
          commonTables,
          fileFormat);
    }
    // Detection uses the format and the file path together, not the format alone.
    if (ShapeFileUtils.isValidShapeFile(fileFormat, analyzeFileParameters.getFilePath())) {
      IFileUpload fileUploader =
          new UploadShapeFile(analyzeFileParameters.getFilePath(), resultReceiver, connectorId, null, cancellationService);
      List<CommonTable> commonTables = fileUploader.getCommonTable();

      return new FileAnalysis(commonTables.stream().map(CommonTable::getTableName).collect(Collectors.toList()),
          commonTables,
          fileFormat);
    }
    // GeoJSON is the last candidate and is the only parser here that also receives the file
    // format.
    if (GeoJsonFileUtils.isValidGeoJsonFile(fileFormat, analyzeFileParameters.getFilePath())) {
      IFileUpload fileUploader =
          new UploadGeoJsonFile(analyzeFileParameters.getFilePath(),
              analyzeFileParameters.getBaseFileName(),
              fileFormat,
              resultReceiver,
              connectorId, null, cancellationService);
      List<CommonTable> commonTables = fileUploader.getCommonTable();

      return new FileAnalysis(commonTables.stream().map(CommonTable::getTableName).collect(Collectors.toList()),
          commonTables,
          fileFormat);
    }

    // Reached only when no branch above matched.
    Errors errorCode = Errors.UNKNOWN_FILE_EXTENSION;
    throw errorCode.exception();
  }
}
