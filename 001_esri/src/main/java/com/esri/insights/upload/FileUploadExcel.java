package com.esri.insights.upload;

import com.esri.insights.api.ResultReceiver;
import com.esri.insights.xlsxparser.XLSXParser;


/**
 * This class is responsible for the method calls to initiate the parsing of Excel input stream
 * and collect the extracted data provided its type, table definitions and sheet to be
 * parsed.
 */
public class FileUploadExcel extends FileUpload {

  public FileUploadExcel(String filePath, ResultReceiver resultReceiver, String connectorId, Integer timeOut) {
    super(filePath, resultReceiver, connectorId, timeOut);
  }

  @Override
  protected void initializeParser() {
    setParser(new XLSXParser(getFilePath(), this::handleProgress, this::handleError, getUploadWriter()));
  }
}
