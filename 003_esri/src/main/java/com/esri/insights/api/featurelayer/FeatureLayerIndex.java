package com.esri.insights.api.featurelayer;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An index of a hosted feature layer, as its admin resource lists it under "indexes": the index
 * name and the comma-separated names of the fields it covers.
 */
public class FeatureLayerIndex {
    private final String name;
    private final String fields;

    public FeatureLayerIndex(@JsonProperty("name") String name, @JsonProperty("fields") String fields) {
        this.name = name;
        this.fields = fields;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("fields")
    public String getFields() {
        return fields;
    }
}
