/*
 * Holds the histogram tool's input: a dataset id, the field to bin and an optional bin count. When
 * bins is null, HistogramUtils.getNumberOfBins derives the count from the record total.
 */
package com.esri.insights.tools.histogram;

import com.esri.insights.tools.ToolParameters;
import com.google.common.collect.Lists;

import java.util.List;

public class HistogramParameters extends ToolParameters {
    public static final String name = "histogram";

    public String dataset;
    public String field;
    public Integer bins;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getInputDatasetIds() {
        return Lists.newArrayList(dataset);
    }

    @Override
    public void replaceInputDatasetIds(String oldId, String newId) {
        if (dataset.equals(oldId)) {
            this.dataset = newId;
        }
    }
}
