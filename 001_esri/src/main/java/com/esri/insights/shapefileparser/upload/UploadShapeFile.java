/*
 * Adapts a shapefile zip upload to the common uploader: the superclass supplies the file and the
 * callbacks, and both listing the tables and parsing one are delegated to a single writer.
 */
package com.esri.insights.shapefileparser.upload;

import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.commonfile.operations.fileupload.CommonFileUploader;
import com.esri.insights.commonfile.operations.fileupload.IFileUpload;

import java.util.List;

public class UploadShapeFile extends CommonFileUploader implements IFileUpload {


    private final UploadShapeFileWriter uploadShapeFileWriter;
    public UploadShapeFile(String filePath, ResultReceiver resultReceiver, String connectorId, Integer timeout) {
        super(filePath, resultReceiver,connectorId, timeout);
        // The writer reports through this uploader's progress and error handlers; getFile() can be
        // used here because the superclass constructor has already run.
        this.uploadShapeFileWriter = new UploadShapeFileWriter(getFile(), this::handleProgress, this::handleError);
    }

    @Override
    public List<CommonTable> getCommonTable() {
        return uploadShapeFileWriter.getCommonTables();
    }

    @Override
    public void executeParser(final CommonTable commonTable) {
        uploadShapeFileWriter.execute(commonTable);
    }

}
