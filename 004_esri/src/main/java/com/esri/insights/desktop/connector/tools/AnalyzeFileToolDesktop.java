/*
 * Extends file analysis so that a file geodatabase is read by the FGDB uploader, while every other
 * file falls back to the inherited analysis. For a geodatabase, the uploader lists its tables. The
 * FileAnalysis then gets those tables, their names in the same order, and the given file format.
 */
package com.esri.insights.desktop.connector.tools;

import com.esri.insights.FgdbUtils;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.analysis.AnalyzeFileParameters;
import com.esri.insights.api.analysis.FileAnalysis;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.commonfile.operations.fileupload.IFileUpload;
import com.esri.insights.connectors.postgresql.base.tools.upload.AnalyzeFileTool;
import com.esri.insights.fgdbparser.upload.UploadFgdb;

import java.util.List;
import java.util.stream.Collectors;

public class AnalyzeFileToolDesktop extends AnalyzeFileTool {

  public AnalyzeFileToolDesktop(AnalyzeFileParameters analyzeFileParameters, String connectorId) {
    super(analyzeFileParameters, connectorId);
  }

  @Override
  protected FileAnalysis analyze(ResultReceiver resultReceiver, CancellationService cancellationService) {
    if (FgdbUtils.isValidFgdb(analyzeFileParameters.getFilePath(), analyzeFileParameters.getFileFormat())) {
      // Only getCommonTable is called on this uploader. The table names are mapped from that same
      // list, so names and tables stay aligned index by index.
      IFileUpload fileUploader = new UploadFgdb(analyzeFileParameters.getFilePath(), resultReceiver, connectorId, null, cancellationService);
      List<CommonTable> commonTables = fileUploader.getCommonTable();
      return new FileAnalysis(
          commonTables.stream().map(CommonTable::getTableName).collect(Collectors.toList()),
          commonTables,
          analyzeFileParameters.getFileFormat());
    } else {
      return super.analyze(resultReceiver, cancellationService);
    }
  }
}
