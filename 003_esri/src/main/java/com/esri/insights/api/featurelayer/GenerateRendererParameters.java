/*
 * Carries the request for a generate-renderer tool run: the output dataset name handled by
 * ToolParameters, and a Params holder naming the input dataset and its classification definition.
 * The ToolType annotation registers the class under NAME, and getInputIds reports the single
 * dataset the tool reads.
 */
package com.esri.insights.api.featurelayer;

import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.List;

/**
 * Tells Jackson to build this exact class when deserializing, whatever the declared target type.
 */
@JsonDeserialize(as = GenerateRendererParameters.class)
@ToolType(name = GenerateRendererParameters.NAME)
public class GenerateRendererParameters extends ToolParameters {

    public static final String NAME = "generate-renderer";
    private final Params params;

    public GenerateRendererParameters(@JsonProperty("outDataset") String outDataset,
                                      @JsonProperty("params") Params params) {
        super(outDataset);
        this.params = params;
    }

    public Params getParams() {
        return params;
    }

    @Override
    public List<String> getInputIds() {
        // Always exactly one id, taken from params.dataset; a null params makes this throw
        // NullPointerException, and a null dataset yields a list holding null.
        return Collections.singletonList(params.dataset);
    }

    @Override
    public String toString() {
        return "GenerateRendererParameters{" +
                "params=" + params +
                "} " + super.toString();
    }

    public static class Params {
        private final ClassificationDef classificationDef;
        private final String dataset;

        public Params(@JsonProperty("dataset") String dataset, @JsonProperty("classificationDef")
                ClassificationDef classificationDef) {
            this.classificationDef = classificationDef;
            this.dataset = dataset;
        }

        public String getDataset() {
            return dataset;
        }

        public ClassificationDef getClassificationDef() {
            return classificationDef;
        }

        @Override
        public String toString() {
            return "Params{" +
                    "classificationDef=" + classificationDef +
                    ", dataset='" + dataset + '\'' +
                    '}';
        }
    }

}
