/*
 * Carries the inputs of the "check-geometric-properties-support" tool, which are a dataset and one
 * field of it, as Jackson reads them from the "outDataset" and "params" keys. getInputIds reports
 * the dataset id as the tool's only input. Params stores both values as given, with no defaults or
 * checks.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Lists;

import java.util.List;

@JsonDeserialize(as = com.esri.insights.api.analysis.CheckGeometricPropertiesSupportParameters.class)
@ToolType(name = "check-geometric-properties-support")
public class CheckGeometricPropertiesSupportParameters extends ToolParameters {

    public final static String NAME = "check-geometric-properties-support";

    private final Params params;

    public CheckGeometricPropertiesSupportParameters(@JsonProperty("outDataset") String outDataset,
                                                     @JsonProperty("params") Params params) {
        super(outDataset);
        this.params = params;
    }

    @Override
    public List<String> getInputIds() {
        // Returns a mutable single-element list holding the dataset id taken from params.
        return Lists.newArrayList(params.getDataset());
    }

    public Params getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "CheckGeometricPropertiesSupportParameters{" +
                "params=" + params +
                "} " + super.toString();
    }

    public static class Params {
        private final String dataset;
        private final String field;

        /**
         * Either value may be null when the JSON omits it, since Jackson passes null for missing
         * creator properties.
         */
        public Params(@JsonProperty("dataset") String dataset, @JsonProperty("field") String field) {
            this.dataset = dataset;
            this.field = field;
        }


        public String getDataset() {
            return dataset;
        }

        public String getField() {
            return field;
        }

        @Override
        public String toString() {
            return "Params{" +
                    "dataset='" + dataset + '\'' +
                    ", field='" + field + '\'' +
                    '}';
        }
    }
}
