package com.esri.insights.commonfile.operations.fileupload;

import com.esri.insights.api.Empty;
import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.ResultReceiver;

import java.io.File;

/**
 * Base class for uploading common file data
 *
 * This class provides the fundamental functionalities such as
 *     progress update to subscribers, time-out validation, handling
 *     failure scenarios by raising appropriate errors
 *
 */
public class CommonFileUploader {

    private static final Logger LOG = LoggerFactory.getLogger(CommonFileUploader.class);

    private final File file;

    private final ResultReceiver resultReceiver;

    private final String connectorId;

    private final Integer timeOut;

    /**
     * Taken in the constructor, so the timeout counts from when the uploader is built, not from
     * the first progress update.
     */
    private final long startTime;

    public CommonFileUploader(String filePath, ResultReceiver resultReceiver, String connectorId, Integer timeOut) {
        this.file = new File(filePath);
        this.resultReceiver = resultReceiver;
        this.connectorId = connectorId;
        this.timeOut = timeOut;
        this.startTime = System.currentTimeMillis();
        // Fields are assigned first. A missing file still fails construction with
        // UPLOAD_FILE_MISSING.
        if (!file.exists()) {
            final Errors errorCode = Errors.UPLOAD_FILE_MISSING;
            throw errorCode.exception();
        }
    }

    /**
     * Get local file for upload operation.
     *
     * @return  file for upload operation
     */
    protected File getFile() {
        return this.file;
    }

    /**
     * Provide progress update to subscribers
     *
     * @param progress  completion percentage
     */
    protected void handleProgress(Integer progress) {
        // Progress is sent before the timeout check. Subscribers therefore get the last progress
        // value and then an ErrorResult.
        resultReceiver.update(new Empty(progress, connectorId));
        // A timeout reports the error to the receiver and also throws, which ends the upload in
        // the caller.
        if (cancelUpload()) {
            final Errors errorCode = Errors.UPLOAD_TIMEOUT;
            com.esri.insights.api.Error error = new com.esri.insights.api.Error(errorCode.getCode(), "File upload exceeded 120s timeout", null);
            resultReceiver.update(new ErrorResult(error, connectorId));
            throw new InsightsException(error);
        }
    }

    /**
     * Handle all possible failure scenarios by raising appropriate errors
     *
     * @param tableName name of the table being uploaded
     * @param ex    contains failure context information
     */
    protected void handleError(String tableName, Exception ex) {
        // This method always throws. It logs the failure before mapping it to an
        // InsightsException.
        LOG.error("Parsing of file data failed", ex);
        // An InsightsException is rethrown as it is, so its original error code is kept.
        if (ex instanceof InsightsException) {
            throw (InsightsException) ex;
        } else if ("Parsing commonTable in sheet failed.".equals(ex.getMessage())) {
            final Errors errorCode = Errors.UPLOAD_TABLE_PARSE_FAILED;
            throw errorCode.exception("commonTable", tableName);
        } else {
            final Errors errorCode = Errors.UPLOAD_FAILED;
            // The original exception's message becomes the error text. The exception itself is not
            // attached.
            com.esri.insights.api.Error error = new com.esri.insights.api.Error(errorCode.getCode(), ex.getMessage(), null);
            throw new InsightsException(error);
        }
    }

    /**
     * Check for consumption of maximum time frame for upload operation.
     *
     * @return  A boolean value to indicate timeout state
     */
    private boolean cancelUpload() {
        // timeOut is in seconds, and null disables the check. Example: 120 means more than 120000
        // ms since construction. The product is int arithmetic, so it overflows above 2147483
        // seconds.
        final Integer milliSeconds = 1000;
        if (timeOut != null) {
            return (System.currentTimeMillis() - startTime) > timeOut * milliSeconds;
        }
        return false;
    }

}
