/*
 * Holds the trend line tool's inputs: one dataset id, the x and y field names, the curve type and
 * an order. The dataset id is the only input reported as an input, and the only one replaced when
 * ids are remapped.
 */
package com.esri.insights.tools.trendline;

import com.esri.insights.tools.ToolParameters;
import com.google.common.collect.Lists;

import java.util.List;

public class TrendLineParameters extends ToolParameters {
    public static final String name = "trendline";
    public String dataset;
    public String xField;
    public String yField;
    public trendLineType type;
    public Integer order;

    @Override
    public String getName() {
        return name;
    }

    public enum trendLineType {
        polynomial,
        exponential
    }

    @Override
    public List<String> getInputDatasetIds() {
        return Lists.newArrayList(dataset);
    }

    @Override
    public void replaceInputDatasetIds(String oldId, String newId) {
        if (dataset.equals(oldId)) {
            dataset = newId;
        }
    }
}
