/*
 * Pairs a parsed table definition with the placeholder dataset created for it and the path of the
 * temporary CSV that the writer fills with its rows.
 */
package com.esri.insights.upload;

import com.esri.insights.BaseTable;
import com.esri.insights.datasets.Dataset;

public class ParseResultTable {

    public BaseTable table;
    public Dataset dataset;
    public String csvExtractedFilePath;

    public ParseResultTable(BaseTable table, Dataset dataset, String csvExtractedFilePath) {
        this.table = table;
        this.dataset = dataset;
        this.csvExtractedFilePath = csvExtractedFilePath;
    }
}
