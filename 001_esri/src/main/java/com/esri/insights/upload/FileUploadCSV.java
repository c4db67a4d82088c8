package com.esri.insights.upload;

import com.esri.insights.api.ResultReceiver;
import com.esri.insights.csvparser.CSVParser;

/**
 * This class is responsible for the method calls to initiate the parsing of CSV input stream
 * and collect the extracted data provided its type, table definitions and sheet to be
 * parsed.
 */
public class FileUploadCSV extends FileUpload {

  private String fileName;

  public FileUploadCSV(String filePath, String fileName, ResultReceiver resultReceiver, String connectorId, Integer timeOut) {
    super(filePath, resultReceiver, connectorId, timeOut);
    this.fileName = fileName;
  }

  @Override
  protected void initializeParser() {
    // Progress and errors go back through handleProgress and handleError, so the timeout and error
    // mapping apply to CSV parsing.
    setParser(new CSVParser(getFilePath(), fileName, this::handleProgress, this::handleError, getUploadWriter()));
  }
}
