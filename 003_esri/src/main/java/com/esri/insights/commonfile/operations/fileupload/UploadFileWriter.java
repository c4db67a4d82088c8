/*
 * Abstract base for readers of an uploaded file. It stores the file, a progress callback, an error
 * callback and a cancellation service for subclasses to reach through protected getters.
 * Subclasses list the tables found in the file and stream the records of any one of them.
 */
package com.esri.insights.commonfile.operations.fileupload;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.commonfile.operations.model.IWriterError;
import com.esri.insights.commonfile.operations.model.IWriterProgress;

import java.io.File;
import java.util.List;
import java.util.stream.Stream;

public abstract class UploadFileWriter {

  private final File file;
  private final IWriterProgress writerProgress;
  private final IWriterError errorUpdate;
  private final CancellationService cancellationService;

  public UploadFileWriter(File file,
                          IWriterProgress writerProgress,
                          IWriterError errorUpdate,
                          CancellationService cancellationService) {
    this.file = file;
    this.writerProgress = writerProgress;
    this.errorUpdate = errorUpdate;
    this.cancellationService = cancellationService;
  }

  protected File getFile() {
    return file;
  }

  protected IWriterProgress getWriterProgress() {
    return writerProgress;
  }

  protected IWriterError getErrorUpdate() {
    return errorUpdate;
  }

  protected CancellationService getCancellationService() {
    return cancellationService;
  }

  /**
   * Implemented per file format to describe each table the file contains.
   */
  public abstract List<CommonTable> getCommonTables();

  /**
   * Each element of the stream is one record of the given table, as a list of cell values.
   */
  public abstract Stream<List<Object>> openRecordStream(CommonTable commonTable);
}
