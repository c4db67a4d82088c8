/*
 * Shared base for file upload operations. It checks that the file exists, reports progress with
 * timeout and cancellation checks, and turns upload failures into InsightsException. The timeout
 * clock starts when the object is built. Every progress report first sends an update to the result
 * receiver, then checks for cancellation and timeout, so the caller's progress loop is where
 * uploads stop.
 */
package com.esri.insights.commonfile.operations.fileupload;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Empty;
import com.esri.insights.api.Error;
import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.ResultReceiver;

import java.io.File;

public class CommonFileUploader {

  private static final Logger LOG = LoggerFactory.getLogger(CommonFileUploader.class);
  private final File file;
  private final ResultReceiver resultReceiver;
  private final String connectorId;
  private final Integer timeOut;
  /**
   * Set at construction, so any time spent before the upload loop starts also counts toward the
   * timeout.
   */
  private final long startTime;
  private final CancellationService cancellationService;

  public CommonFileUploader(String filePath,
                            ResultReceiver resultReceiver,
                            String connectorId,
                            Integer timeOut,
                            CancellationService cancellationService) {
    this.file = new File(filePath);
    this.resultReceiver = resultReceiver;
    this.connectorId = connectorId;
    this.timeOut = timeOut;
    this.startTime = System.currentTimeMillis();
    this.cancellationService = cancellationService;

    // Fails early, so subclasses can assume the file exists when they start reading it.
    if (!file.exists()) {
      Errors errorCode = Errors.UPLOAD_FILE_MISSING;
      throw errorCode.exception();
    }
  }

  protected File getFile() {
    return file;
  }

  protected void handleProgress(Integer progress) {
    resultReceiver.update(new Empty(progress, connectorId));

    // The progress update has already been sent when this check runs. cancelUpload may throw from
    // the cancellation service before the timeout is even checked.
    if (cancelUpload()) {
      Errors errorCode = Errors.UPLOAD_TIMEOUT;
      Error error = new Error(errorCode.getCode(), "File upload exceeded 120s timeout", null);
      resultReceiver.update(new ErrorResult(error, connectorId));
      throw new InsightsException(error);
    }
  }

  protected void handleError(String tableName, Exception ex) {
    LOG.error("Parsing of file data failed", ex);
    // InsightsExceptions pass through unchanged. Other exceptions are classified only by exact
    // message text, so a changed message falls into the generic UPLOAD_FAILED branch.
    if (ex instanceof InsightsException) {
      throw (InsightsException) ex;
    } else if ("Parsing commonTable in sheet failed.".equals(ex.getMessage())) {
      Errors errorCode = Errors.UPLOAD_TABLE_PARSE_FAILED;
      throw errorCode.exception("commonTable", tableName);
    } else {
      Errors errorCode = Errors.UPLOAD_FAILED;
      Error error = new Error(errorCode
                                      .getCode(), ex.getMessage(), null);
      throw new InsightsException(error);
    }
  }

  private boolean cancelUpload() {
    Integer milliSeconds = 1000;
    cancellationService.throwIfCancelled();
    // timeOut is in seconds. For example, 120 becomes 120000 ms, and the upload is cancelled once
    // more than that has passed since construction. A null timeOut means no time limit.
    return timeOut != null ? (System.currentTimeMillis() - startTime > (timeOut * milliSeconds)) : false;
  }
}
