/*
 * Holds and checks the inputs of the "calc-density" tool: a dataset, a geometry field, an optional
 * value field, a radius with its unit, an area unit, a classification type with a class count, and
 * an output field name. Jackson reads Params through the Builder nested in the outer class, which
 * copies every value as given with no defaults or null checks. validate resolves the dataset
 * through the ResultProvider. It checks the geometry field (present and of type GEOMETRY) and,
 * when given, the value field; radius, units, classification and output name pass through without
 * checks.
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

@JsonDeserialize(as = CalcDensityParameters.class)
@ToolType(name = "calc-density")
public class CalcDensityParameters extends ToolParameters {

    public final static String NAME = "calc-density";

    private final Params params;

    /**
     * Takes params first and outDataset second; Jackson matches the arguments by property name, so
     * the order of keys in the JSON does not matter.
     */
    public CalcDensityParameters(@JsonProperty("params") Params params,
                                 @JsonProperty("outDataset") String outDataset) {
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
        return "CalcDensityParameters{" +
                "params=" + params +
                "} " + super.toString();
    }

    /**
     * Builder here resolves to CalcDensityParameters.Builder, the sibling class declared below,
     * since Params declares no Builder of its own.
     */
    @JsonDeserialize(builder = Builder.class)
    public static class Params {

        private String dataset;
        private String field;
        private Double radius;
        private EsriUnit radiusUnits;
        private AreaUnit areaUnits;
        private ClassificationType classificationType;
        private Integer numClasses;
        private String geometryField;
        private String outField;

        /**
         * Public, so code can also build Params by hand; each builder value is copied as is, so
         * any value the JSON left out stays null.
         */
        public Params(Builder builder) {
            dataset = builder.dataset;
            field = builder.field;
            radius = builder.radius;
            radiusUnits = builder.radiusUnits;
            areaUnits = builder.areaUnits;
            classificationType = builder.classificationType;
            numClasses = builder.numClasses;
            geometryField = builder.geometryField;
            outField = builder.outField;
        }

        public String getDataset() {
            return dataset;
        }

        public String getField() {
            return field;
        }

        public Double getRadius() {
            return radius;
        }

        public EsriUnit getRadiusUnits() {
            return radiusUnits;
        }

        public AreaUnit getAreaUnits() {
            return areaUnits;
        }

        public ClassificationType getClassificationType() {
            return classificationType;
        }

        public Integer getNumClasses() {
            return numClasses;
        }

        public String getGeometryField() {
            return geometryField;
        }

        public String getOutField() {
            return outField;
        }

        @Override
        public String toString() {
            return "Params{" +
                    "dataset='" + dataset + '\'' +
                    ", field='" + field + '\'' +
                    ", radius=" + radius +
                    ", radiusUnits=" + radiusUnits +
                    ", areaUnits=" + areaUnits +
                    ", classificationType=" + classificationType +
                    ", numClasses=" + numClasses +
                    ", geometryField='" + geometryField + '\'' +
                    ", outField='" + outField + '\'' +
                    '}';
        }
    }

    @JsonPOJOBuilder
    public static class Builder {

        private String dataset;
        private String field;
        /**
         * Boxed types keep a missing value as null, where a primitive would quietly default to 0.0
         * or 0.
         */
        private Double radius;
        private EsriUnit radiusUnits;
        private AreaUnit areaUnits;
        private ClassificationType classificationType;
        private Integer numClasses;
        private String geometryField;
        private String outField;

        @JsonProperty("dataset")
        public Builder withdataset(String datasetName) {
            dataset = datasetName;
            return this;
        }

        @JsonProperty("field")
        public Builder withfield(String field) {
            this.field = field;
            return this;
        }

        @JsonProperty("radius")
        public Builder withRadius(Double radius) {
            this.radius = radius;
            return this;
        }

        @JsonProperty("radiusUnits")
        public Builder withradiusUnits(EsriUnit radiusUnit) {
            this.radiusUnits = radiusUnit;
            return this;
        }

        @JsonProperty("areaUnits")
        public Builder withareaUnits(AreaUnit areaUnit) {
            this.areaUnits = areaUnit;
            return this;
        }

        @JsonProperty("classificationType")
        public Builder withclassificationType(ClassificationType classificationType) {
            this.classificationType = classificationType;
            return this;
        }

        @JsonProperty("numClasses")
        public Builder withnumClasses(Integer numClasses) {
            this.numClasses = numClasses;
            return this;
        }

        @JsonProperty("geometryField")
        public Builder withgeometryField(String geometryField) {
            this.geometryField = geometryField;
            return this;
        }

        @JsonProperty("outField")
        public Builder withoutField(String outField) {
            this.outField = outField;
            return this;
        }

        public Params build() {
            return new Params(this);
        }
    }

    @Override
    public void validate(ResultProvider resultProvider) {
        final Dataset dataset = resultProvider.get(params.dataset, Dataset.class);

        // The geometry field must be found before its type is read, since
        // checkForGeometricFieldType calls getField on it directly.
        checkForUnknownFields(dataset, params.geometryField);

        checkForGeometricFieldType(dataset, params.geometryField);

        // The value field is optional and, when present, is checked only for existence, not for
        // type.
        if (params.field != null){
            checkForUnknownFields(dataset, params.field);
        }
    }

    private static void checkForGeometricFieldType(Dataset dataset, String geometryField) {
        if (dataset.getField(geometryField).getType() != FieldType.GEOMETRY) {
            // The message names the failing field: for a field called shape it reads "shape not of
            // Type esriFieldTypeGeometry".
            throw InsightsException.invalidParameters(geometryField + " not of Type esriFieldTypeGeometry");
        }
    }

    private static void checkForUnknownFields(Dataset dataset, String field) {
        if (!dataset.hasField(field)) {
            // The message is the field name followed by " not found", e.g. "pop not found".
            throw InsightsException.invalidParameters(field + " not found");
        }

    }
}
