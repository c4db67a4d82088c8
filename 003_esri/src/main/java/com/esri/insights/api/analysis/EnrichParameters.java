/*
 * Describes the input to an enrich-layer analysis tool and lets Jackson read it from JSON: the
 * outer object holds the output dataset name and a Params value. Params is built through Builder,
 * whose with-methods each take one JSON key before build() creates the Params. Before running,
 * validate resolves the input dataset by its id through the ResultProvider, then requires that it
 * has the named geometry field and that at least one EnrichVariable was given. getInputIds reports
 * that same dataset id as the tool's single input. The variable list is copied at every hand-off
 * between Builder, Params and callers.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * Pins deserialization to this concrete class; the constructor's two JsonProperty arguments map
 * the top-level keys outDataset and params.
 */
@JsonDeserialize(as = EnrichParameters.class)
@ToolType(name = EnrichParameters.NAME)
public class EnrichParameters extends ToolParameters {
    /**
     * The same constant feeds the ToolType annotation above, so the registered tool name and this
     * field cannot drift apart.
     */
    public static final String NAME = "enrich-layer";
    private final Params params;

    public EnrichParameters(
            @JsonProperty(value = "outDataset") final String outDataset,
            @JsonProperty(value = "params") final EnrichParameters.Params params) {
        super(outDataset);
        this.params = params;
    }

    @Override
    public List<String> getInputIds() {
        // The tool reads exactly one input, so the list holds only the dataset id from Params.
        return Lists.newArrayList(params.getDataset());
    }

    @Override
    public void validate(ResultProvider resultProvider) {
        // The dataset is resolved first because the geometry check below needs its fields.
        final Dataset dataset = resultProvider.get(params.dataset, Dataset.class);

        // The geometry field name is passed to hasField as given, with no null or blank check of
        // its own.
        if (!dataset.hasField(params.getGeometryField())) {
            throw InsightsException.invalidParameters("geometry");
        }

        // Builder starts with an empty list, so a request with no "variables" key reaches this
        // check as an empty list and fails here with the enrich variables message.
        if (params.getVariables() == null || params.getVariables().isEmpty()) {
            throw InsightsException.invalidParameters("enrich variables");
        }
    }

    public Params getParams() {
        return params;
    }

    /**
     * The JsonValue method writes each constant as its string, so STRAIGHT_LINE appears in JSON as
     * "StraightLine".
     */
    public enum TravelMode {
        STRAIGHT_LINE("StraightLine");

        private final String value;

        TravelMode(final String value) {
            this.value = value;
        }

        @JsonValue
        final String value() {
            return value;
        }
    }

    /**
     * The builder setting makes Jackson create Params by filling a Builder through its
     * with-methods and then calling build().
     */
    @JsonPOJOBuilder
    @JsonDeserialize(builder = Builder.class)
    public static class Params {
        private final String dataset;
        private final List<EnrichVariable> variables;
        private final String country;
        private final TravelMode bufferType;
        /**
         * Boxed, so a request without a distance leaves this null rather than zero.
         */
        private final Double distance;
        private final EsriUnit units;
        private final String outField;
        private final String geometryField;
        private final String serviceUrl;
        private final String token;

        public Params(final Builder builder) {
            this.dataset = builder.getDataset();
            // builder.getVariables already returns a copy, so later changes to the Builder cannot
            // reach this Params.
            this.variables = new ArrayList<>(builder.getVariables());
            this.country = builder.getCountry();
            this.bufferType = builder.getBufferType();
            this.distance = builder.getDistance();
            this.units = builder.getUnits();
            this.outField = builder.getOutField();
            this.geometryField = builder.getGeometryField();
            this.serviceUrl = builder.getServiceUrl();
            this.token = builder.getToken();
        }

        public String getDataset() {
            return dataset;
        }

        public List<EnrichVariable> getVariables() {
            // Returns a fresh copy each call; changing the returned list leaves this Params
            // unchanged.
            return new ArrayList<>(variables);
        }

        public String getCountry() {
            return country;
        }

        public TravelMode getBufferType() {
            return bufferType;
        }

        public Double getDistance() {
            return distance;
        }

        public EsriUnit getUnits() {
            return units;
        }

        public String getOutField() {
            return outField;
        }

        public String getGeometryField() {
            return geometryField;
        }

        public String getServiceUrl() {
            return serviceUrl;
        }

        public String getToken() {
            return token;
        }
    }

    @JsonPOJOBuilder
    public static class Builder {
        private String dataset;
        /**
         * Defaults to an empty list so build() works even when withvariables is never called.
         */
        private List<EnrichVariable> variables = new ArrayList<>();
        private String country;
        private TravelMode bufferType;
        private Double distance;
        private EsriUnit units;
        private String outField;
        private String geometryField;
        private String serviceUrl;
        private String token;

        public String getDataset() {
            return dataset;
        }

        public List<EnrichVariable> getVariables() {
            return new ArrayList<>(variables);
        }

        public String getCountry() {
            return country;
        }

        public TravelMode getBufferType() {
            return bufferType;
        }

        public Double getDistance() {
            return distance;
        }

        public EsriUnit getUnits() {
            return units;
        }

        public String getOutField() {
            return outField;
        }

        public String getGeometryField() {
            return geometryField;
        }

        public String getServiceUrl() {
            return serviceUrl;
        }

        public String getToken() {
            return token;
        }

        @JsonProperty("dataset")
        public Builder withdataset(final String dataset) {
            this.dataset = dataset;
            return this;
        }

        /**
         * Each setter names its JSON key, because the project's mapper detects no setters by
         * name.
         */
        @JsonProperty("variables")
        public Builder withvariables(final List<EnrichVariable> variables) {
            // Copying a null list throws NullPointerException, so an explicit "variables": null
            // fails during deserialization instead of reaching validate.
            this.variables = new ArrayList<>(variables);
            return this;
        }

        @JsonProperty("country")
        public Builder withcountry(final String country) {
            this.country = country;
            return this;
        }

        @JsonProperty("bufferType")
        public Builder withbufferType(final TravelMode bufferType) {
            this.bufferType = bufferType;
            return this;
        }

        @JsonProperty("units")
        public Builder withunits(final EsriUnit units) {
            this.units = units;
            return this;
        }

        @JsonProperty("distance")
        public Builder withdistance(final Double distance) {
            this.distance = distance;
            return this;
        }

        @JsonProperty("outField")
        public Builder withoutField(final String outField) {
            this.outField = outField;
            return this;
        }

        @JsonProperty("geometryField")
        public Builder withgeometryField(final String geometryField) {
            this.geometryField = geometryField;
            return this;
        }

        @JsonProperty("serviceUrl")
        public Builder withServiceUrl(final String serviceUrl) {
            this.serviceUrl = serviceUrl;
            return this;
        }

        @JsonProperty("token")
        public Builder withToken(final String token) {
            this.token = token;
            return this;
        }

        /**
         * Jackson's builder default build method name is "build", so this is the call that ends
         * deserialization of Params.
         */
        public Params build() {
            return new Params(this);
        }
    }

    /**
     * Pairs one analysis variable with the output field name it is written to; both come from
     * constructor arguments keyed analysisVariable and outField.
     */
    public static class EnrichVariable {
        private final String analysisVariable;
        private final String outField;

        public EnrichVariable(
                @JsonProperty(value = "analysisVariable") final String analysisVariable,
                @JsonProperty(value = "outField") final String outField) {
            this.analysisVariable = analysisVariable;
            this.outField = outField;
        }

        public String getAnalysisVariable() {
            return analysisVariable;
        }

        public String getOutField() {
            return outField;
        }
    }
}
