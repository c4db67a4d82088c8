package com.esri.insights.tools.calcdensity;

import com.esri.insights.enums.AreaUnit;
import com.esri.insights.enums.ClassificationType;
import com.esri.insights.enums.esriUnit;
import com.esri.insights.tools.ToolParameters;
import com.google.common.collect.Lists;

import java.util.List;

public class CalcDensityParameters extends ToolParameters {

    /**
     * Tool identifier returned by getName for every instance.
     */
    public final static String name = "calc-density";

    /* Id of the dataset to be used in the tool */
    public String dataset;

    /* Field value i.e. the unit of measurement e.g. crime, houses*/
    public String field;

    /* radius distance value */
    public Double radius;

    /* Distance unit */
    public esriUnit radiusUnits;

    /* Area unit */
    public AreaUnit areaUnits;

    /* ClassificationType */
    public ClassificationType classificationType;

    /* Number of classes */
    public Integer numClasses;

    /* Geometry field */
    public String geometryField;

    /* the name of the field that stores created density value */
    public String outField;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getInputDatasetIds() {
        // This tool reads one dataset, so the list always has exactly one entry.
        return Lists.newArrayList(dataset);
    }

    @Override
    public void replaceInputDatasetIds(String oldId, String newId) {
        // dataset must be set before this call; any other oldId leaves it unchanged.
        if (dataset.equals(oldId)) {
            dataset = newId;
        }
    }
}
