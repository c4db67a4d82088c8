/*
 * Sink taking string rows per named sheet, finished sheet by sheet.
 */
package com.esri.insights;

public interface IWriter {

  void writeValues(String sheetName, String[] values);

  void finish(String sheetName) throws Exception;

}
