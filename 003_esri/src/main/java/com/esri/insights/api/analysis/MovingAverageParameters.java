/*
 * Holds the moving-average tool's parameters: an input dataset, a date field, a numeric value
 * field, a daily aggregation statistic, a window of previous and following days, an optional
 * group-by field and an output field name. validate checks its rules in order and throws on the
 * first failure: date field type, numeric value field, allowed statistic, then group-by existence.
 * The day counts are stored as given and are not range-checked in this file.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.Errors;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.StatisticType;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

@ToolType(name = MovingAverageParameters.NAME)
@JsonDeserialize(as = MovingAverageParameters.class)
public class MovingAverageParameters extends ToolParameters {

    public static final String NAME = "moving-average";

    private final Params params;

    public MovingAverageParameters(
            @JsonProperty("outDataset") String outDataset,
            @JsonProperty("params") Params params) {
        super(outDataset);
        this.params = params;
    }

    @Override
    public List<String> getInputIds() {
        // An immutable one-element list; callers cannot add to it, unlike the ArrayList other
        // tools return.
        return Collections.singletonList(params.getDataset());
    }

    @Override
    public void validate(ResultProvider resultProvider) {
        Dataset dataset = resultProvider.get(params.dataset, Dataset.class);
        // The date field must have a date type; getField is called here without a prior hasField
        // check.
        if (!dataset.getField(params.getDateField()).getType().isDateType()) {
            throw Errors.INVALID_PARAMETER.exception();
        }
        // The value being averaged must be numeric.
        if (!dataset.getField(params.getField()).getType().isNumeric()) {
            throw Errors.INVALID_PARAMETER.exception();
        }
        // Only SUM, AVG, MIN and MAX pass; any other StatisticType fails, and so does a null type,
        // because null differs from all four.
        if (params.getType() != StatisticType.SUM &&
                params.getType() != StatisticType.AVG &&
                params.getType() != StatisticType.MIN &&
                params.getType() != StatisticType.MAX)
            throw Errors.INVALID_PARAMETER.exception("Invalid daily Aggregation operation performed");

        // The group-by field is optional. When present, it is checked with the shared aggregate
        // validation helper, given as a one-element list.
        if (params.getGroupBy() != null) {
            AggregateParametersInputValidation.checkForUnknownFields(dataset, Collections.singletonList(params.groupBy), "unknown groupBy field");
        }

    }

    public Params getParams() {
        return params;
    }

    public static class Params {
        private final String dataset;
        private final String dateField;
        private final int previousDays;
        private final int followingDays;
        private final String groupBy;
        private final String outField;
        private final StatisticType type;
        private final String field;

        public Params(
                @JsonProperty("dataset")
                        String dataset,
                @JsonProperty("dailyAggregationType")
                        StatisticType type,
                @JsonProperty("field")
                        String field,
                @JsonProperty("dateField")
                        String dateField,
                @JsonProperty("previousDays")
                        int previousDays,
                @JsonProperty("followingDays")
                        int followingDays,
                @Nullable
                @JsonProperty("groupBy")
                        String groupBy,
                @JsonProperty("outField")
                        String outField) {
            this.dataset = dataset;
            this.dateField = dateField;
            this.previousDays = previousDays;
            this.followingDays = followingDays;
            this.groupBy = groupBy;
            this.outField = outField;
            this.type = type;
            this.field = field;
        }

        public String getOutField() {
            return outField;
        }

        public String getDataset() {
            return dataset;
        }

        public int getPreviousDays() {
            return previousDays;
        }

        public int getFollowingDays() {
            return followingDays;
        }

        public StatisticType getType() {
            return type;
        }

        public String getField() {
            return field;
        }

        public String getDateField() {
            return dateField;
        }

        public String getGroupBy() {
            return groupBy;
        }
    }
}
