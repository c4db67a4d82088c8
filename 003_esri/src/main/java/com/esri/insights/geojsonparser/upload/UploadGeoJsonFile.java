/*
 * Plugs GeoJSON uploads into the shared upload flow: the constructor hands path, receiver,
 * connector id, timeout and cancellation to CommonFileUploader, and both interface methods
 * delegate to a single UploadGeoJsonWriter.
 */
package com.esri.insights.geojsonparser.upload;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.commonfile.operations.fileupload.CommonFileUploader;
import com.esri.insights.commonfile.operations.fileupload.IFileUpload;

import java.util.List;
import java.util.stream.Stream;

public class UploadGeoJsonFile extends CommonFileUploader implements IFileUpload {
    private final UploadGeoJsonWriter uploadGeoJsonWriter;

    public UploadGeoJsonFile(String filePath, String baseName, ImportFileFormat fileFormat, ResultReceiver resultReceiver,
                             String connectorId, Integer timeOut, CancellationService cancellationService) {
        super(filePath, resultReceiver, connectorId, timeOut, cancellationService);
        // The writer receives this uploader's progress and error handlers as callbacks, so feature
        // iteration reports back through the uploader.
        uploadGeoJsonWriter = new UploadGeoJsonWriter(getFile(), baseName, fileFormat, this::handleProgress, this::handleError, cancellationService);
    }

    @Override
    public List<CommonTable> getCommonTable() {
        return uploadGeoJsonWriter.getCommonTables();
    }

    @Override
    public Stream<List<Object>> createRecordStream(CommonTable fileTable) {
        return uploadGeoJsonWriter.openRecordStream(fileTable);
    }
}
