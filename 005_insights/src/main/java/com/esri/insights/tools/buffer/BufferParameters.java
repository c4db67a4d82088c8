/*
 * Holds the settings for the buffer tool as public fields and exposes its one input dataset id
 * through the ToolParameters methods, which can also swap that id in place.
 */
package com.esri.insights.tools.buffer;

import com.esri.insights.enums.esriUnit;
import com.esri.insights.tools.ToolParameters;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;

import java.util.List;

public class BufferParameters extends ToolParameters {

    public final static String name = "buffer";

    /**
     * Defaults to euclidean unless another type is assigned.
     */
    public BufferType type = BufferType.euclidean;

    /* Id of the dataset to be used in the tool */
    public String dataset;

    public String geometryField;

    /* Distance value */
    public double distance;

    public esriUnit units;

    public boolean dissolve;

    public ObjectNode travelMode;

    /* this field will be added */
    public String outField;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getInputDatasetIds() {
        // Wraps the single dataset id in a new list; an unset dataset gives a list holding null.
        return Lists.newArrayList(dataset);
    }

    @Override
    public void replaceInputDatasetIds(String oldId, String newId) {
        // An unset dataset throws NullPointerException here.
        if (dataset.equals(oldId)) {
            dataset = newId;
        }
    }
}
