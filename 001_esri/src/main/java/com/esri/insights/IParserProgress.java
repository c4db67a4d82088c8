/*
 * Callback through which a parser reports progress as an Integer.
 */
package com.esri.insights;

public interface IParserProgress {
    void updateProgress(Integer progress);
}
