/*
 * Result tagged analyze-result that holds a list of names, a list of CommonTable values and an
 * ImportFileFormat. It is tied to no connector, so getConnectorId returns null.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultType;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.api.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

@ResultType(name = "analyze-result")
public class FileAnalysis implements Result {

    public FileAnalysis(
            List<String> names,
            List<CommonTable> tables,
            ImportFileFormat fileFormat
            ) {
        this.commonTables = ListUtils.newList(tables);
        this.names = ListUtils.newList(names);
        this.fileFormat = fileFormat;
    }

    private final List<String> names;
    private final List<CommonTable> commonTables;
    private final ImportFileFormat fileFormat;

    public List<String> getNames(){
        // Returns a new ArrayList on each call, so callers can change it without affecting this
        // object.
        return new ArrayList<>(names);
    }

    public List<CommonTable> getCommonTables(){
        return ListUtils.newList(commonTables);
    }

    @Nullable
    @Override
    public String getConnectorId() {
        return null;
    }

    public ImportFileFormat getFileFormat(){
        return fileFormat;
    }
}
