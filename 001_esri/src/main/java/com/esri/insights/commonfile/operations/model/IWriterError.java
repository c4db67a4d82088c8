/*
 * Callback told which table failed and with what exception.
 */
package com.esri.insights.commonfile.operations.model;

public interface IWriterError {
    void updateError(String tableName, Exception ex);
}
