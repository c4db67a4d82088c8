/*
 * Connects the generic file uploader to CSV handling: the base class holds the file and the
 * reporting hooks, and an UploadCsvWriter built from them does the work. Schema requests go to the
 * writer's analysis and record requests to its row stream, so the table passed to
 * createRecordStream should come from getCommonTable.
 */
package com.esri.insights.csvparser.upload;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.commonfile.operations.fileupload.CommonFileUploader;
import com.esri.insights.commonfile.operations.fileupload.IFileUpload;

import java.util.List;
import java.util.stream.Stream;

/**
 * A specific implementation for uploading a CSV file.
 */
public class UploadCsvFile extends CommonFileUploader implements IFileUpload {
    private final UploadCsvWriter uploadCsvWriter;

    public UploadCsvFile(String filePath, String datasetName, ResultReceiver resultReceiver, String connectorId,
                         Integer timeOut, CancellationService cancellationService) {
        super(filePath, resultReceiver, connectorId, timeOut, cancellationService);
        // Passes this uploader's progress and error handlers, so the writer reports through the
        // base class.
        uploadCsvWriter = new UploadCsvWriter(getFile(), datasetName, this::handleProgress, this::handleError, cancellationService);
    }

    @Override
    public List<CommonTable> getCommonTable() {
        return uploadCsvWriter.getCommonTables();
    }

    @Override
    public Stream<List<Object>> createRecordStream(CommonTable commonTable) {
        return uploadCsvWriter.openRecordStream(commonTable);
    }
}
