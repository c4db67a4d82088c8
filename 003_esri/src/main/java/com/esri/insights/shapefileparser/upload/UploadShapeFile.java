package com.esri.insights.shapefileparser.upload;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.commonfile.operations.fileupload.CommonFileUploader;
import com.esri.insights.commonfile.operations.fileupload.IFileUpload;

import java.util.List;
import java.util.stream.Stream;

/**
 * Uploads the tables of a zipped shapefile.
 */
public class UploadShapeFile extends CommonFileUploader implements IFileUpload {

    private final UploadShapeFileWriter uploadShapeFileWriter;

    /**
     * Creates an uploader for the given shapefile.
     *
     * @param filePath            ShapeFile
     * @param resultReceiver      Callback handler to receive the API responses
     * @param connectorId         Connector id under which the dataset will be uploaded into
     * @param cancellationService Service for handling cancellation
     */
    public UploadShapeFile(String filePath,
                           ResultReceiver resultReceiver,
                           String connectorId,
                           Integer timeOut,
                           CancellationService cancellationService) {
        super(filePath, resultReceiver, connectorId, timeOut, cancellationService);
        // This runs after super(), so getFile() returns the file the parent set up. Progress and
        // errors from the writer go to this uploader's handlers.
        uploadShapeFileWriter = new UploadShapeFileWriter(getFile(), this::handleProgress,
                this::handleError, cancellationService);
    }

    @Override
    public List<CommonTable> getCommonTable() {
        return uploadShapeFileWriter.getCommonTables();
    }

    /**
     * The returned stream holds open zip handles and must be closed by the caller.
     */
    @Override
    public Stream<List<Object>> createRecordStream(CommonTable commonTable) {
        return uploadShapeFileWriter.openRecordStream(commonTable);
    }
}
