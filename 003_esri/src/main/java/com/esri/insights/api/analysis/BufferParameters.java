/*
 * Holds and checks the inputs of the "buffer" tool: a dataset, a geometry field to buffer, a
 * distance with its unit, and the name of the output field. Jackson builds Params through its
 * Builder, whose build() refuses to create Params when the dataset, geometry field or units are
 * missing. validate then resolves the dataset through the ResultProvider and checks four things:
 * the geometry field exists, it is of type GEOMETRY, an output field name was given, and the
 * distance is above zero.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@JsonDeserialize(as = com.esri.insights.api.analysis.BufferParameters.class)
@ToolType(name = "buffer")
public class BufferParameters extends ToolParameters {

    public final static String NAME = "buffer";

    private final Params params;

    public BufferParameters(@JsonProperty("outDataset") String outDataset,
                            @JsonProperty("params") Params params) {
        super(outDataset);
        this.params = params;
    }

    private static void checkForOutfields(String outField) {
        // Blank covers null, empty and whitespace-only names, so "  " is rejected just like a
        // missing outField.
        if (StringUtils.isBlank(outField))
            throw InsightsException.invalidParameters("Buffer outField is not provided");
    }


    private static void checkForDistance(double distance) {
        // Zero is rejected along with negatives: a distance of 0.0 fails with the same message as
        // -10.0.
        if (distance <= 0.0)
            throw InsightsException.invalidParameters("Negative buffer is not supported yet");
    }

    private static void checkForUnknownFields(Dataset dataset, String outField, String s) {
        if (!dataset.hasField(outField)) {
            throw InsightsException.invalidParameters(s);
        }
    }

    private static void checkForGeometricFieldType(Dataset dataset, String geometryField) {
        if (dataset.getField(geometryField).getType() != FieldType.GEOMETRY) {
            throw InsightsException.invalidParameters("Target Field is not Type Geometry");
        }
    }

    public Params getParams() {
        return params;
    }

    @Override
    public List<String> getInputIds() {
        // Returns a mutable single-element list holding the input dataset id.
        return Lists.newArrayList(params.getDataset());
    }

    @Override
    public void validate(ResultProvider resultProvider) {
        final Dataset dataset = resultProvider.get(params.dataset, Dataset.class);

        // The existence check must come before the type check, because checkForGeometricFieldType
        // reads the field with getField directly.
        checkForUnknownFields(dataset, params.geometryField, "Field not found " + params.geometryField);

        checkForGeometricFieldType(dataset, params.geometryField);

        checkForOutfields(params.outField);

        // A Params built without withDistance carries 0.0 here and so fails this check.
        checkForDistance(params.distance);
    }

    @Override
    public String toString() {
        return "BufferParameters{" +
                "params=" + params +
                "} " + super.toString();
    }

    @JsonDeserialize(builder = Params.Builder.class, as = Params.class)
    public final static class Params {

        private final String dataset;
        private final String geometryField;
        private final double distance;
        private final EsriUnit units;
        private final String outField;

        /**
         * Reachable only through Builder.build(). A missing dataset, geometry field or unit
         * becomes a NullPointerException with the given message, while outField may stay null
         * until validate rejects it.
         */
        private Params(Builder builder) {
            dataset = Objects.requireNonNull(builder.dataset, "missing dataset");
            geometryField = Objects.requireNonNull(builder.geometryField, "missing geopmetry to buffer");
            // distance is a primitive double, boxed for this check and never null, so an unset
            // distance passes here as 0.0 and is caught only by validate.
            distance = Objects.requireNonNull(builder.distance, "missing buffer distance");
            units = Objects.requireNonNull(builder.units, "missing buffer unit");
            outField = builder.outField;
        }

        public String getDataset() {
            return dataset;
        }

        public String getGeometryField() {
            return geometryField;
        }

        public double getDistance() {
            return distance;
        }

        public EsriUnit getUnit() {
            return units;
        }

        public String getOutField() {
            return outField;
        }

        @Override
        public String toString() {
            return "Params{" +
                    "dataset='" + dataset + '\'' +
                    ", geometryField='" + geometryField + '\'' +
                    ", distance=" + distance +
                    ", units=" + units +
                    ", outField='" + outField + '\'' +
                    '}';
        }

        @JsonPOJOBuilder
        public final static class Builder {
            private String dataset;
            private String geometryField;
            private double distance;
            private EsriUnit units;
            private String outField;

            @JsonProperty("dataset")
            public Builder withDataset(String dataset) {
                this.dataset = dataset;
                return this;
            }


            @JsonProperty("geometryField")
            public Builder withGeometryField(String geometryField) {
                this.geometryField = geometryField;
                return this;
            }

            @JsonProperty("distance")
            public Builder withDistance(double distance) {
                this.distance = distance;
                return this;
            }

            @JsonProperty("units")
            public Builder withUnits(EsriUnit units) {
                this.units = units;
                return this;
            }

            @JsonProperty("outField")
            public Builder withOutField(String outField) {
                this.outField = outField;
                return this;
            }

            public Params build() {
                return new Params(this);
            }
        }

    }
}
