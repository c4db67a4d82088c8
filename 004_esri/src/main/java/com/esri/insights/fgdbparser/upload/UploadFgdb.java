/*
 * Exposes a zipped file geodatabase to the common upload pipeline by delegating table listing and
 * record reading to an UploadFgdbWriter over the same file.
 */
package com.esri.insights.fgdbparser.upload;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.commonfile.operations.fileupload.CommonFileUploader;
import com.esri.insights.commonfile.operations.fileupload.IFileUpload;

import java.util.List;
import java.util.stream.Stream;

public class UploadFgdb extends CommonFileUploader implements IFileUpload {

    private final UploadFgdbWriter uploadFgdbWriter;

    public UploadFgdb(String filePath, ResultReceiver resultReceiver, String connectorId,
                      Integer timeOut, CancellationService cancellationService) {
        super(filePath, resultReceiver, connectorId, timeOut, cancellationService);
        // Built after super so getFile() is set; these callbacks route writer progress and errors
        // back to this uploader.
        uploadFgdbWriter = new UploadFgdbWriter(getFile(), this::handleProgress, this::handleError, cancellationService);
    }

    @Override
    public List<CommonTable> getCommonTable(){
        return uploadFgdbWriter.getCommonTables();
    }

    @Override
    public Stream<List<Object>> createRecordStream(CommonTable fileTable) {
        // Callers must close this stream, since closing it releases the zip and native table and
        // deletes the extracted directory.
        return uploadFgdbWriter.openRecordStream(fileTable);
    }

}
