package com.esri.insights.upload;

import com.esri.insights.BaseTable;

/**
 * Immutable representation of a table extracted from an uploaded file
 * including the CSV file path and the table structure.
 */
public class ParsedResultTable {
  private final BaseTable table;
  private final String csvExtractedFilePath;

  /**
   * The path is whatever FileWriter.getTmpFilePath returned for this table when it was registered.
   */
  public ParsedResultTable(BaseTable baseTable, String csvExtractedFilePath) {
    this.table = baseTable;
    this.csvExtractedFilePath = csvExtractedFilePath;
  }

  public BaseTable getTable() {
    return table;
  }

  public String getCsvExtractedFilePath() {
    return csvExtractedFilePath;
  }
}
