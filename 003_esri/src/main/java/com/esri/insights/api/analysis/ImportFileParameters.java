/*
 * Holds what an import-file step needs: a file path, a target table name, a CommonTable
 * description and an ImportFileFormat, plus the output id passed to the parent. It carries no
 * Jackson annotations, so it is built in code, not read from JSON. getInputIds returns an empty
 * new list because the data comes from the file, not from another dataset.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.esri.insights.api.fileoperations.CommonTable;

import java.util.ArrayList;
import java.util.List;

@ToolType(name = ImportFileParameters.NAME)
public class ImportFileParameters extends ToolParameters {

  public static final String NAME = "import-file";

  private final String filePath;
  private final String tableName;
  private final CommonTable commonTable;
  private final ImportFileFormat fileFormat;

  public ImportFileParameters(String outId,
                              String filePath,
                              String tableName,
                              CommonTable commonTable,
                              ImportFileFormat fileFormat) {
    super(outId);
    this.filePath = filePath;
    this.tableName = tableName;
    this.commonTable = commonTable;
    this.fileFormat = fileFormat;
  }

  @Override
  public List<String> getInputIds() {
    // A new mutable list on each call, so callers may add to it without affecting later calls.
    return new ArrayList<>();
  }

  public String getTableName() {
    return tableName;
  }

  public String getFilePath() {
    return filePath;
  }

  public CommonTable getCommonTable() {
    return commonTable;
  }

  public ImportFileFormat getFileFormat() {
    return fileFormat;
  }

  @Override
  public String toString() {
    // The file format is not part of this text.
    return "ImportFileParameters{" +
        "filePath='" + filePath + '\'' +
        ", tableName='" + tableName + '\'' +
        ", commonTable=" + commonTable +
        "} " + super.toString();
  }
}
