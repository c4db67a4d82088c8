/*
 * Uploads a CSV file by building a CSV parser over the upload file, with progress and errors
 * reported to the base class callbacks and rows written through the shared writer.
 */
package com.esri.insights.upload;

import com.esri.insights.CSVParser.CSVParser;
import com.esri.insights.Context;
import com.esri.insights.datasets.Dataset;

public abstract class FileUploadCSV<T extends Context, D extends Dataset> extends FileUpload<T, D> {
    public FileUploadCSV(T context, String filePath) {
        super(context, filePath);
    }

    @Override
    protected void initializeParser() {

        parser = new CSVParser(tmpFile, this::handleProgress, this::handleError, fileUploadWriter);
    }
}
