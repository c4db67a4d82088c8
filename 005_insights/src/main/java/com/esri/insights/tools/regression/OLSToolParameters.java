/*
 * Parameters for the regression tool named "ols" on one dataset, with x fields, a y field and a
 * trend line type that offers only linear. Both dataset-id methods act on that single dataset id,
 * which replaceInputDatasetIds requires to be non-null.
 */
package com.esri.insights.tools.regression;

import com.esri.insights.tools.ToolParameters;
import com.google.common.collect.Lists;

import java.util.List;

public class OLSToolParameters extends ToolParameters {

    public enum trendLineType {linear}

    public static final String name = "ols";

    public String dataset;

    public List<String> xFields;
    public String yField;
    public trendLineType type;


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
        if (this.dataset.equals(oldId)) this.dataset = newId;
    }
}
