/*
 * Callback that receives an Integer progress value from a writer.
 */
package com.esri.insights.commonfile.operations.model;

public interface IWriterProgress {
    void updateProgress(Integer update);
}
