package com.esri.insights.commonfile.operations.fileupload;

import com.esri.insights.api.fileoperations.CommonTable;

import java.util.List;

/**
 * A contract for implementing file upload functionality
 *
 */
public interface IFileUpload {

    /**
     * Get a list of metadata documents for performing Upload operations
     *
     * @return  metadata document which holds field information and other helpful information
     */
    List<CommonTable> getCommonTable();

    /**
     * Parses and loads the data of the source file described by the given metadata
     *
     * @param commonTable   holds metadata information of the source file
     */
    void executeParser(CommonTable commonTable);

}
