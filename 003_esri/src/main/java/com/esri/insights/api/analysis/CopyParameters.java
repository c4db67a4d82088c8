/*
 * Parameters for the copy-dataset tool, built by Jackson from the JSON properties params,
 * outDataset and connectorId. The last two go to ToolParameters, and params holds the single
 * dataset value that is reported as the tool's only input id.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * JsonDeserialize fixes deserialization to this concrete class, and ToolType tags it with NAME.
 */
@JsonDeserialize(as = CopyParameters.class)
@ToolType(name = CopyParameters.NAME)
public class CopyParameters extends ToolParameters {
    @SuppressWarnings("WeakerAccess")
    public static final String NAME = "copy-dataset";
    private final Params params;

    public CopyParameters(
            @JsonProperty("params") Params params,
            @JsonProperty("outDataset") String outDataset,
            @JsonProperty("connectorId") String connectorId
    ) {
        super(outDataset, connectorId);
        this.params = params;
    }

    @Override
    public List<String> getInputIds() {
        // params must be non-null. The result is a one-element list holding the dataset value read
        // from the JSON.
        return Lists.newArrayList(params.getDataset());
    }

    public Params getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "CopyParameters{" +
                "params=" + params +
                "} " + super.toString();
    }

    public static class Params {

        private final String dataset;

        public Params(
                @JsonProperty("dataset") String dataset
        ) {
            this.dataset = dataset;
        }

        public String getDataset() {
            return dataset;
        }

        @Override
        public String toString() {
            return "Params{" +
                    "dataset='" + dataset + '\'' +
                    '}';
        }
    }

}
