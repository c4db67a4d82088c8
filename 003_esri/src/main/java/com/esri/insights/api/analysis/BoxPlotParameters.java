/*
 * Holds and checks the inputs of the "box-plot" tool: one input dataset, a numeric value field, an
 * optional category field and a whisker length. Jackson builds the outer object and its Params
 * from JSON, and getInputIds reports the single dataset id. validate looks that dataset up through
 * the ResultProvider and rejects missing fields, a non-numeric value field or a negative whisker
 * length.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.Errors;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Lists;

import java.util.List;

@JsonDeserialize(as = BoxPlotParameters.class)
@ToolType(name = "box-plot")
public class BoxPlotParameters extends ToolParameters {

    public final static String NAME = "box-plot";
    /**
     * Used when the JSON omits whiskerLength or sends null for it.
     */
    private final static Double DEFAULT_WHISKER_LENGTH = 1.5;
    private final Params params;

    public BoxPlotParameters(@JsonProperty("outDataset") String outDataset,
                             @JsonProperty("params") Params params) {
        super(outDataset);
        this.params = params;
    }

    @Override
    public List<String> getInputIds() {
        return Lists.newArrayList(params.getDataset());
    }

    @Override
    public String toString() {
        return "BoxPlotParameters{" +
                "params=" + params +
                "} " + super.toString();
    }

    public Params getParams() {
        return params;
    }

    public static class Params {
        public final static String NAME = "box-plot";

        private final String inDataset;
        private final String valueField;
        private final String categoryField;
        private final Double whiskerLength;

        public Params(@JsonProperty("dataset") String dataset,
                      @JsonProperty(value = "valueField", required = true) String valueField,
                      @JsonProperty("categoryField") String categoryField,
                      @JsonProperty("whiskerLength") Double whiskerLength) {
            inDataset = dataset;
            this.categoryField = categoryField;
            this.valueField = valueField;
            // Substitutes the default, so a missing whiskerLength becomes 1.5 and neither the
            // getter nor checkForWhiskerLength ever sees null.
            this.whiskerLength = whiskerLength == null ? DEFAULT_WHISKER_LENGTH : whiskerLength;
        }

        public String getDataset() {
            return inDataset;
        }

        public String getValueField() {
            return valueField;
        }

        public String getCategoryField() {
            return categoryField;
        }

        public Double getWhiskerLength() {
            return whiskerLength;
        }

        @Override
        public String toString() {
            return "Params{" +
                    "inDataset='" + inDataset + '\'' +
                    ", valueField='" + valueField + '\'' +
                    ", categoryField='" + categoryField + '\'' +
                    ", whiskerLength=" + whiskerLength +
                    '}';
        }
    }

    @Override
    public void validate(ResultProvider resultProvider) {

        Dataset dataset = resultProvider.get(params.getDataset(), Dataset.class);
        // The presence check runs first so the numeric type check only sees a field the dataset
        // holds; a null value field is also rejected here with "Invalid Value Field".
        checkForUnknownFieldTypes(dataset, params.valueField, "Invalid Value Field");

        AggregateParametersInputValidation.checkForNumericFieldType(dataset, params.valueField);

        // The category field is optional: it is checked only when given, and a name the dataset
        // lacks is rejected.
        if (params.categoryField != null){
            checkForUnknownFieldTypes(dataset, params.categoryField, "Category Field does not exists");
        }

        checkForWhiskerLength(params.whiskerLength);

    }

    /**
     * Rejects a null name or one the dataset does not hold, throwing INVALID_PARAMETER with the
     * caller's message s.
     */
    private static void checkForUnknownFieldTypes(Dataset dataset, String valueField, String s) {
        if (valueField == null || !dataset.hasField(valueField)) {
            throw Errors.INVALID_PARAMETER.exception(s);
        }
    }

    private static void checkForWhiskerLength(Double whiskerLength) {
        // Zero passes and only negative lengths fail. For example, 0.0 is accepted while -0.5
        // throws INVALID_PARAMETER.
        if (0.0 > whiskerLength )
            throw Errors.INVALID_PARAMETER.exception("Whisker Length can not be less than 0");
    }
}
