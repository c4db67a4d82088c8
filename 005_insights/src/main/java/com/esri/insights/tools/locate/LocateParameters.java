/*
 * Base settings for the locate tool, read polymorphically by Jackson. The JSON "type" property
 * picks GeocodeParameters for "geocode" or LocateCoordinateParameters for "coordinates". It names
 * one input dataset and an output field, plus a normalize flag that defaults to false.
 */
package com.esri.insights.tools.locate;

import com.esri.insights.tools.ToolParameters;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.collect.Lists;

import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = GeocodeParameters.class, name = "geocode"),
        @JsonSubTypes.Type(value = LocateCoordinateParameters.class, name = "coordinates")
})

public class LocateParameters extends ToolParameters {
    public static final String name = "locate";

    public String dataset;
    public String outField;

    public esriLocateType type;
    public boolean normalize = false;

    @Override
    public String getName() {
        return name;
    }

    public enum esriLocateType {geocode, coordinates}

    public LocateParameters() {

    }

    @Override
    public List<String> getInputDatasetIds() {
        // The one input is the dataset to locate.
        return Lists.newArrayList(dataset);
    }

    @Override
    public void replaceInputDatasetIds(String oldId, String newId) {
        // Only an exact match is replaced; dataset must be non-null.
        if (this.dataset.equals(oldId)) this.dataset = newId;
    }
}
