/*
 * Plugs GeoJSON parsing into the common upload flow. The base uploader supplies the file, and an
 * UploadGeoJsonWriter built on it does both table discovery and row writing. This uploader's
 * progress and error handlers are passed to the writer as callbacks.
 */
package com.esri.insights.geojsonparser.upload;

import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.commonfile.operations.fileupload.CommonFileUploader;
import com.esri.insights.commonfile.operations.fileupload.IFileUpload;

import java.util.List;

public class UploadGeoJsonFile extends CommonFileUploader implements IFileUpload {

    private final UploadGeoJsonWriter uploadGeoJsonWriter;

    /**
     * fileName names the tables when the upload is a single GeoJSON or JSON file.
     */
    public UploadGeoJsonFile(String filePath, String fileName, ResultReceiver resultReceiver, String connectorId, Integer timeOut) {
        super(filePath, resultReceiver, connectorId, timeOut);
        this.uploadGeoJsonWriter = new UploadGeoJsonWriter(getFile(), fileName, this::handleProgress, this::handleError);
    }

    @Override
    public List<CommonTable> getCommonTable() {
        return uploadGeoJsonWriter.getCommonTables();
    }

    @Override
    public void executeParser(CommonTable tableName) {
        uploadGeoJsonWriter.execute(tableName);
    }
}
