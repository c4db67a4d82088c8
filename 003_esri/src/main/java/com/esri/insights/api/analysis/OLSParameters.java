/*
 * Holds the ols tool's parameters: an input dataset, one y field, one or more x fields, and a
 * trend line type that defaults to linear. The constructor copies the x field list and fills in
 * the default type. validate checks the dataset's fields in a fixed order and throws
 * InsightsException on the first rule broken: y exists, y is numeric, the x list is non-empty,
 * every x exists and is numeric, and y is not among the x fields.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

@ToolType(name = OLSParameters.NAME)
@JsonDeserialize(as = OLSParameters.class)
public class OLSParameters extends ToolParameters {

    public static final String NAME = "ols";

    private Params params;

    public OLSParameters(
            @JsonProperty("outDataset") String outDataset,
            @JsonProperty("params") Params params
    ) {
        super(outDataset);
        this.params = params;
    }

    @Override
    public List<String> getInputIds() {
        return Lists.newArrayList(params.getDataset());
    }

    public Params getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "OLSParameters{" +
                "params=" + params +
                "} " + super.toString();
    }

    public static class Params {
        private String dataset;
        private List<String> xfields;
        private String yfield;
        private TrendLineType type;

        public Params(
                @JsonProperty("dataset") String dataset,
                @JsonProperty("xFields") List<String> xfields,
                @JsonProperty("yField") String yField,
                @JsonProperty("type") TrendLineType type
        ) {
            this.dataset = dataset;
            // The incoming list is copied into a new ArrayList; a missing xFields value fails here
            // with a NullPointerException, so validate's empty check only catches an empty list.
            this.xfields = new ArrayList<>(xfields);
            this.yfield = yField;
            // A missing type becomes LINEAR, the only constant in TrendLineType.
            if (type == null) {
                this.type = TrendLineType.LINEAR;
            } else {
                this.type = type;
            }

        }

        public String getDataset() {
            return this.dataset;
        }

        public List<String> getXfields() {
            // Returns a fresh copy, so callers cannot change the stored list.
            return new ArrayList<>(this.xfields);
        }

        public String getYfield() {
            return this.yfield;
        }

        public TrendLineType getType() {
            return this.type;
        }

        @Override
        public String toString() {
            return "Params{" +
                    "dataset='" + dataset + '\'' +
                    ", xfields=" + xfields +
                    ", yfield='" + yfield + '\'' +
                    ", type=" + type +
                    '}';
        }
    }

    public enum TrendLineType {
        /**
         * Bound to and written as the JSON string "linear".
         */
        @JsonProperty("linear")
        LINEAR
    }

    @Override
    public void validate(ResultProvider resultProvider) {
        Dataset inputDataset = resultProvider.get(params.dataset, Dataset.class);
        if (!inputDataset.hasField(params.yfield)) {
            throw InsightsException.invalidParameters("Y field does not exist");
        }
        final Field yfield = inputDataset.getField(params.yfield);
        if (!yfield.getType().isNumeric()) {
            throw InsightsException.invalidParameters("Y field is not numeric");
        }

        if (params.xfields.isEmpty()) {
            throw InsightsException.invalidParameters("X fields is empty");
        }
        // The existence check runs over all x fields first, and || short-circuits, so getField is
        // only reached when every x field exists.
        if (params.xfields.stream().anyMatch(x -> !inputDataset.hasField(x)) ||
                params.xfields.stream().anyMatch(x -> !inputDataset.getField(x).getType().isNumeric())) {
            throw InsightsException.invalidParameters("X field is invalid");
        }
        // The y field may not also be an x field: xFields ["a","b"] with yField "b" fails.
        if (params.xfields.contains(params.yfield)) {
            throw InsightsException.invalidParameters("Y field is in x fields");
        }
    }
}
