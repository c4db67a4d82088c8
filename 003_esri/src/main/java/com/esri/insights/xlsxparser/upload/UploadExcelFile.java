/*
 * Adapts an XLSX upload to the common uploader contract by handing table discovery and record
 * streaming to an UploadExcelWriter built over the uploader's file. The writer is wired to this
 * uploader's handleProgress and handleError callbacks and to the same cancellation service, so
 * progress, errors and cancellation seen by the writer go back through the superclass.
 */
package com.esri.insights.xlsxparser.upload;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.commonfile.operations.fileupload.CommonFileUploader;
import com.esri.insights.commonfile.operations.fileupload.IFileUpload;

import java.util.List;
import java.util.stream.Stream;

/**
 *
 * Creates streaming reader for XLSX file to ingest records.
 *
 */
public class UploadExcelFile extends CommonFileUploader implements IFileUpload {
    private final UploadExcelWriter uploadExcelWriter;

    public UploadExcelFile(String filePath, ResultReceiver resultReceiver, String connectorId, Integer timeOut,
                           CancellationService cancellationService) {
        super(filePath, resultReceiver, connectorId, timeOut, cancellationService);
        uploadExcelWriter = new UploadExcelWriter(getFile(), this::handleProgress, this::handleError,
                cancellationService);
    }

    @Override
    public List<CommonTable> getCommonTable() {
        // Each call reaches XLSXAnalyzer.analyze through the writer, so the workbook is analyzed
        // again every time and no result is kept here.
        return uploadExcelWriter.getCommonTables();
    }

    @Override
    public Stream<List<Object>> createRecordStream(CommonTable commonTable) {
        return uploadExcelWriter.openRecordStream(commonTable);
    }
}
