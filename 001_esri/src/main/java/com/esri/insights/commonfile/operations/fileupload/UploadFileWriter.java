/*
 * Base for writers that load a file's tables. A subclass lists the tables with getCommonTables and
 * then runs execute for each. It reports through the progress and error callbacks given at
 * construction.
 */
package com.esri.insights.commonfile.operations.fileupload;

import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.commonfile.operations.model.IWriterError;
import com.esri.insights.commonfile.operations.model.IWriterProgress;

import java.io.File;
import java.util.List;

public abstract class UploadFileWriter {

    private final File file;

    private final IWriterProgress writerProgress;

    private final IWriterError errorUpdate;

    public UploadFileWriter( File file, IWriterProgress writerProgress,IWriterError errorUpdate) {
        this.file = file;
        this.writerProgress = writerProgress;
        this.errorUpdate = errorUpdate;
    }

    protected File getFile() {
        return file;
    }

    protected IWriterProgress getWriterProgress() {
        return writerProgress;
    }

    protected IWriterError getErrorUpdate(){
        return errorUpdate;
    }

    /**
     * Tables found in the file, each later passed to execute.
     */
    public abstract List<CommonTable> getCommonTables();

    /**
     * Writes the data of one table, reporting through getWriterProgress and getErrorUpdate.
     */
    public abstract void execute(CommonTable commonTable);

}
