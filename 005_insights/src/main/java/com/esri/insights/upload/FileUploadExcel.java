/*
 * Uploads an Excel workbook using an XLSX parser and adds a timeout: a progress report that
 * arrives after the configured limit aborts with UPLOAD_TIMEOUT instead of updating the dataset.
 */
package com.esri.insights.upload;

import com.esri.insights.BaseTable;
import com.esri.insights.Context;
import com.esri.insights.XLSXParser.XLSXParser;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.log.LogCode;
import com.esri.insights.utils.InsightsException;

public abstract class FileUploadExcel<T extends Context, D extends Dataset> extends FileUpload<T, D> {

    public FileUploadExcel(T context, String filePath) {
        super(context, filePath);

    }

    @Override
    protected void initializeParser() {
        parser = new XLSXParser(tmpFile, this::handleProgress, this::handleError, fileUploadWriter);
    }

    @Override
    protected void handleProgress(BaseTable table, Integer progress) {
        // The timeout is checked only when progress is reported, so parsing that stops reporting
        // progress is never timed out.
        if (cancelParser()) {
            throw new InsightsException(LogCode.UPLOAD_TIMEOUT);
        }
        super.handleProgress(table, progress);
    }


}
