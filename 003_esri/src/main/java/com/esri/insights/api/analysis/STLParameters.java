/*
 * Holds the stl tool's parameters: an input dataset, one value field, a time interval type and a
 * factor. The Params constructor forces the factor into the open range (0, 1). validate first
 * requires a non-null interval type, then requires that the field exists and has one of four
 * listed numeric field types.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.TimeIntervalType;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

@ToolType(name = STLParameters.NAME)
@JsonDeserialize(as = STLParameters.class)
public class STLParameters extends ToolParameters {
    public static final String NAME = "stl";

    /**
     * Public as well as exposed through getParams.
     */
    public final Params params;

    public STLParameters(
            @JsonProperty("outDataset") String outDataset,
            @JsonProperty("params") Params params) {
        super(outDataset);
        this.params = params;
    }

    public Params getParams() {
        return params;
    }

    /**
     * Static because it needs only the value passed in.
     */
    private static void checkForIntervalType(TimeIntervalType intervalType) {
        if (intervalType == null) {
            throw Errors.INVALID_PARAMETER.exception("Interval type can't be null");
        }
    }

    private void checkFieldType(Dataset<? extends Field> dataset) {
        if (!dataset.hasField(params.field)) {
            throw Errors.INVALID_PARAMETER.exception("Field not found");
        }
        // Acceptance is membership in this explicit list of field types, not the isNumeric test
        // that other tools use.
        ArrayList<FieldType> supportedFieldTypes = Lists.newArrayList(
                FieldType.DOUBLE, FieldType.INT, FieldType.SINGLE, FieldType.SMALLINT
        );

        if (!supportedFieldTypes.contains(dataset.getField(params.field).getType())) {
            throw Errors.INVALID_PARAMETER.exception("Field is not a numeric field");
        }
    }

    @Override
    public void validate(ResultProvider resultProvider) {
        // The interval type is checked before the field, so a null interval type is reported even
        // when the field is also missing.
        Dataset<? extends Field> dataset = resultProvider.get(params.dataset, Dataset.class);

        checkForIntervalType(params.intervalType);
        checkFieldType(dataset);
    }

    @Override
    public List<String> getInputIds() {
        return Lists.newArrayList(params.getDataset());
    }

    @Override
    public String toString() {
        return "STLParameters{" +
                "params=" + params +
                "} " + super.toString();
    }

    public static class Params {
        private final String dataset;
        private final String field;
        private final TimeIntervalType intervalType;
        private final float factor;

        public Params(
                @JsonProperty("dataset") String dataset,
                @JsonProperty("field") String field,
                @JsonProperty("intervalType") TimeIntervalType intervalType,
                @JsonProperty("factor") float factor) {
            this.dataset = dataset;
            this.field = field;
            this.intervalType = intervalType;
            // The factor is kept only when strictly between 0 and 1, otherwise replaced by 0.7:
            // 0.5 stays, while 0, 1.0 and NaN all become 0.7, since every comparison with NaN is
            // false.
            this.factor = factor > 0f && factor < 1f ? factor : 0.7f;
        }

        public String getDataset() {
            return dataset;
        }

        public String getField() {
            return field;
        }

        public float getFactor() {
            return factor;
        }

        public TimeIntervalType getTimeIntervalType() {
            return intervalType;
        }

        @Override
        public String toString() {
            return "Params{" +
                    "dataset='" + dataset + '\'' +
                    ", field='" + field + '\'' +
                    ", intervalType=" + intervalType +
                    ", factor=" + factor +
                    '}';
        }
    }
}
