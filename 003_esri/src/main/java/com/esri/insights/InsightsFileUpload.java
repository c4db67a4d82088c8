/*
 * Turns an uploaded file into a list of DataFile entries, one per table found by a format-specific
 * writer. Each entry is paired with WKB geometry and a record stream opened for that table.
 * analyze matches XLSX and CSV by exact format, and shapefile and GeoJSON through validity checks
 * on format and path; anything else raises UNKNOWN_FILE_EXTENSION. Every writer receives
 * handleProgress and handleError as callbacks, along with the cancellation service. Both callbacks
 * are protected and can be overridden; here, progress is ignored and errors are always rethrown as
 * InsightsException.
 */
package com.esri.insights;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.utils.GeoJsonFileUtils;
import com.esri.insights.commonfile.operations.fileupload.UploadFileWriter;
import com.esri.insights.csvparser.upload.UploadCsvWriter;
import com.esri.insights.geojsonparser.upload.UploadGeoJsonWriter;
import com.esri.insights.shapefileparser.upload.UploadShapeFileWriter;
import com.esri.insights.xlsxparser.upload.UploadExcelWriter;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

public class InsightsFileUpload {

  private static final Logger LOG = LoggerFactory.getLogger(InsightsFileUpload.class);

  protected final UploadedFile uploadedFile;

  public InsightsFileUpload(UploadedFile uploadedFile) {
    this.uploadedFile = uploadedFile;
  }

  public List<FeatureServicePublisherForFile.DataFile> analyze(CancellationService cancellationService) {
    final String filePath = uploadedFile.getFilePath();
    final ImportFileFormat fileFormat = uploadedFile.getFileFormat();

    // The exact XLSX and CSV checks run before the shapefile and GeoJSON checks, which also
    // inspect the file path.
    if (fileFormat == ImportFileFormat.XLSX) {
      // Unlike the CSV and GeoJSON writers, the Excel writer gets no base file name.
      UploadExcelWriter uploadExcelWriter = new UploadExcelWriter(new File(uploadedFile.getFilePath()), this::handleProgress, this::handleError, cancellationService);
      return uploadExcelWriter.getCommonTables().stream().map(
        table -> new FeatureServicePublisherForFile.DataFile(table,
          QueryService.GeometryFormat.WKB,
          uploadExcelWriter.openRecordStream(table))).collect(Collectors.toList());
    } else if (fileFormat == ImportFileFormat.CSV) {
      UploadFileWriter uploadCsvFileWriter = new UploadCsvWriter(new File(uploadedFile.getFilePath()),
        uploadedFile.getBaseFileName(),
        this::handleProgress,
        this::handleError, cancellationService);
      return uploadCsvFileWriter.getCommonTables().stream().map(
        table -> new FeatureServicePublisherForFile.DataFile(table,
          QueryService.GeometryFormat.WKB,
          uploadCsvFileWriter.openRecordStream(table))).collect(Collectors.toList());

    } else if (ShapeFileUtils.isValidShapeFile(fileFormat, filePath)) {
      UploadFileWriter uploadShapeFileWriter = new UploadShapeFileWriter(new File(uploadedFile.getFilePath()), this::handleProgress, this::handleError, cancellationService);
      return uploadShapeFileWriter.getCommonTables().stream().map(
        table -> new FeatureServicePublisherForFile.DataFile(table,
          QueryService.GeometryFormat.WKB,
          uploadShapeFileWriter.openRecordStream(table))).collect(Collectors.toList());
    } else if (GeoJsonFileUtils.isValidGeoJsonFile(fileFormat, filePath)) {
      UploadFileWriter uploadFileWriter = new UploadGeoJsonWriter(new File(uploadedFile.getFilePath()),
        uploadedFile.getBaseFileName(),
        uploadedFile.getFileFormat(),
        this::handleProgress,
        this::handleError, cancellationService);
      return uploadFileWriter.getCommonTables().stream().map(
        table -> new FeatureServicePublisherForFile.DataFile(table,
          QueryService.GeometryFormat.WKB,
          uploadFileWriter.openRecordStream(table))).collect(Collectors.toList());
    }
    throw Errors.UNKNOWN_FILE_EXTENSION.exception();
  }

  /**
   * Progress values are dropped, though the writers still receive this method as their progress
   * callback.
   */
  protected void handleProgress(Integer progress) {
  }

  /**
   * Called by the writers with the failing table's name; it logs the error, then always throws, in
   * one of three ways.
   */
  protected void handleError(String tableName, Exception ex) {
    LOG.error("Parsing of file data failed", ex);
    if (ex instanceof InsightsException) {
      throw (InsightsException) ex;
    } else if ("Parsing table in sheet failed.".equals(ex.getMessage())) {
      final Errors errorCode = Errors.UPLOAD_TABLE_PARSE_FAILED;
      throw errorCode.exception("table", tableName);
    } else {
      final Errors errorCode = Errors.UPLOAD_FAILED;
      // Any other exception keeps its message but takes the UPLOAD_FAILED code, with null as the
      // remaining argument.
      final com.esri.insights.api.Error error = new com.esri.insights.api.Error(errorCode.getCode(), ex.getMessage(), null);
      throw new InsightsException(error);
    }
  }

}
