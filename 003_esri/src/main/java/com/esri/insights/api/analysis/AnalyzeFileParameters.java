/*
 * Parameters for the "analyze-file" tool: the output id plus a file path, a base file name and an
 * ImportFileFormat, all stored as given with no validation. The tool takes no earlier results as
 * input.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;

import java.util.ArrayList;
import java.util.List;

@ToolType(name = AnalyzeFileParameters.NAME)
public class AnalyzeFileParameters extends ToolParameters {

    public static final String NAME = "analyze-file";

    private final String filePath;
    private final String baseFileName;
    private final ImportFileFormat fileFormat;

    public AnalyzeFileParameters(String outId,
                                 String filePath,
                                 String baseFileName,
                                 ImportFileFormat fileFormat) {
        super(outId);
        this.filePath = filePath;
        this.baseFileName = baseFileName;
        this.fileFormat = fileFormat;
    }

    /**
     * Returns a new empty ArrayList on each call, because no dataset ids feed this tool.
     */
    @Override
    public List<String> getInputIds() {
        return new ArrayList<>();
    }

    public String getFilePath() {
        return filePath;
    }

    public String getBaseFileName() {
        return baseFileName;
    }

    public ImportFileFormat getFileFormat() {
        return fileFormat;
    }

    @Override
    public String toString() {
        return "AnalyzeFileParameters{" +
                "filePath='" + filePath + '\'' +
                ", baseFileName='" + baseFileName + '\'' +
                ", fileFormat=" + fileFormat +
                '}' + " " + super.toString();
    }
}
