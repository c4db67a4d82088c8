/*
 * Pairs a sample FeatureSet with a separate total and serializes them as "total", "fields" and
 * "features" for the Visible view.
 */
package com.esri.insights.api.metadata;

import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.featurelayer.FeatureSet;
import com.esri.insights.api.featurelayer.Field;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.List;

public class TablePreview {
    private final FeatureSet sampleData;
    /**
     * Carried independently of the sample, so it need not equal the number of features, and it may
     * be null.
     */
    private final Long total;

    public TablePreview(FeatureSet sampleData, Long total) {
        this.sampleData = sampleData;
        this.total = total;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("total")
    public Long getTotal() {
        return total;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("fields")
    public List<Field> getFields() {
        // Fields and features are read from the FeatureSet at call time, so a null sampleData
        // fails only when one of these getters runs.
        return sampleData.getFields();
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("features")
    public List<Feature> getFeatures() {
        return sampleData.getFeatures();
    }
}
