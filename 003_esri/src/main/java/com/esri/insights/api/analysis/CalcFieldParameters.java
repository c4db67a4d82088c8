/*
 * Holds the inputs of the "calc-field" tool: one dataset and a list of calculations, each pairing
 * an expression with the output field it fills. Jackson builds Params and each Calculation through
 * their annotated constructors. getInputIds names the single dataset the tool reads.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(as = CalcFieldParameters.class)
@ToolType(name = "calc-field")
public class CalcFieldParameters extends ToolParameters {

    public final static String NAME = "calc-field";

    private final Params params;

    public CalcFieldParameters(@JsonProperty("outDataset") String outDataset, @JsonProperty("params") Params params) {
        super(outDataset);
        this.params = params;
    }

    @Override
    public List<String> getInputIds() {
        // Returns an immutable one-element list, so callers cannot add or remove inputs from it.
        return Collections.singletonList(params.getDataset());
    }

    /**
     * Annotated so params is written back to JSON under the same key the constructor reads it
     * from.
     */
    @JsonProperty("params")
    public Params getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "CalcFieldParameters{" +
                "params=" + params +
                "} " + super.toString();
    }

    public static class Params {

        private final String dataset;
        private final List<Calculation> calculations;

        /**
         * The list is read from the JSON key "calcs", while getCalculations writes it under
         * "calculations", so serialized Params use a different key for the list than the one read
         * here.
         */
        public Params(@JsonProperty("dataset") String dataset, @JsonProperty("calcs") List<Calculation> calcs) {
            calculations = ListUtils.newList(calcs);
            this.dataset = dataset;
        }

        @JsonProperty("dataset")
        public String getDataset() {
            return dataset;
        }

        @JsonProperty("calculations")
        public List<Calculation> getCalculations() {
            // Hands out a fresh ArrayList on each call, so callers who modify the result leave the
            // stored calculations unchanged.
            return new ArrayList<>(calculations);
        }

        @Override
        public String toString() {
            return "Params{" +
                    "dataset='" + dataset + '\'' +
                    ", calculations=" + calculations +
                    '}';
        }

        /**
         * Pairs an expression with the name of the field its result goes to; both are stored as
         * given, with no checks.
         */
        public static class Calculation {
            private final String expression;
            private final String outField;


            public Calculation(@JsonProperty("expression") String expression,
                               @JsonProperty("outField") String outField) {
                this.expression = expression;
                this.outField = outField;
            }

            @JsonProperty("expression")
            public String getExpression() {
                return expression;
            }

            @JsonProperty("outField")
            public String getOutField() {
                return outField;
            }

            @Override
            public String toString() {
                return "Calculation{" +
                        "expression='" + expression + '\'' +
                        ", outField='" + outField + '\'' +
                        '}';
            }
        }
    }
}
