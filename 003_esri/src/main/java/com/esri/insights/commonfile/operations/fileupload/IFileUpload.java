package com.esri.insights.commonfile.operations.fileupload;

import com.esri.insights.api.fileoperations.CommonTable;

import java.util.List;
import java.util.stream.Stream;

/**
 * Interface to be implemented by file type.
 */
public interface IFileUpload {

    /**
     * Returns list of CommonTable to be created in the database.
     */
    List<CommonTable> getCommonTable();

    /**
     * Returns stream of record from the file.
     */
    Stream<List<Object>> createRecordStream(CommonTable commonTable);
}
