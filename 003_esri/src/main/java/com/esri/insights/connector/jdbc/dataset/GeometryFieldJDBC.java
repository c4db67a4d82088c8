/*
 * Extends the JDBC field with spatial metadata: geometry type, an ExtentSde extent, drawing info,
 * display field and a flag for geography versus geometry. Construction goes only through Builder.
 * Its name-taking and no-arg constructors preset type GEOMETRY, and build fails with a
 * NullPointerException reading "Extent required" when no extent was set.
 * DatasetJDBC.getGeometryField hands out instances of this class, and equality adds the spatial
 * properties to the FieldJDBC comparison.
 */
package com.esri.insights.connector.jdbc.dataset;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.analysis.GeometryField;
import com.esri.insights.api.analysis.GeometryFieldBuilder;
import com.esri.insights.api.featurelayer.DrawingInfoNode;
import com.esri.insights.sde.ExtentSde;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Objects;

/**
 * FieldJDBC lists this class as a JSON subtype, so the type name "GeometryFieldJDBC" selects this
 * builder during deserialization.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME)
@JsonTypeName("GeometryFieldJDBC")
@JsonDeserialize(builder = GeometryFieldJDBC.Builder.class)
public class GeometryFieldJDBC extends FieldJDBC implements GeometryField<ExtentSde> {

    private final GeometryType geometryType;

    private final ExtentSde extent;
    private final DrawingInfoNode drawingInfo;
    private final String displayField;
    private final boolean isGeography;

    private GeometryFieldJDBC(Builder builder) {
        super(builder);
        this.geometryType = builder.geometryType;
        // Extent is the one required property; geometry type, drawing info and display field may
        // stay null, and isGeography defaults to false.
        this.extent = Objects.requireNonNull(builder.extent, "Extent required");
        this.drawingInfo = builder.drawingInfo;
        this.displayField = builder.displayField;
        this.isGeography = builder.isGeography;
    }

    @Override
    @JsonProperty("geometryType")
    public GeometryType getGeometryType() {
        return geometryType;
    }

    @Override
    @JsonProperty("extent")
    public ExtentSde getExtent() {
        return extent;
    }

    @Override
    @JsonProperty("drawingInfo")
    public DrawingInfoNode getDrawingInfo() {
        return drawingInfo;
    }

    @Override
    @JsonProperty("displayField")
    public String getDisplayField() {
        return displayField;
    }

    @JsonProperty("isGeography")
    public boolean isGeography() {
        return isGeography;
    }

    // CHECKSTYLE:OFF
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is used here, but super.equals still applies the getClass check, so a
        // subclass instance never equals a plain one.
        if (!(o instanceof GeometryFieldJDBC)) {
            return false;
        }
        GeometryFieldJDBC that = (GeometryFieldJDBC) o;
        // Every spatial property must match in addition to the inherited name and internal-name
        // comparison.
        return super.equals(o)
                && getGeometryType() == that.getGeometryType()
                && Objects.equals(getDrawingInfo(), that.getDrawingInfo())
                && Objects.equals(getExtent(), that.getExtent())
                && Objects.equals(getDisplayField(), that.getDisplayField())
                && isGeography() == that.isGeography();
    }
    // CHECKSTYLE:ON

    @Override
    public Builder getBuilderClone() {
        return new Builder(this);
    }

    @Override
    public int hashCode() {
        // Hashes only the spatial properties. Fields that are equal under equals share all of
        // them, so equal fields still hash alike.
        return Objects.hash(getGeometryType(),
                getExtent(),
                getDrawingInfo(),
                getDisplayField(),
                isGeography());
    }

    @JsonPOJOBuilder
    public static class Builder extends FieldJDBC.Builder<Builder> implements GeometryFieldBuilder<ExtentSde> {

        private GeometryType geometryType;
        private ExtentSde extent;
        private DrawingInfoNode drawingInfo;
        private String displayField;
        private boolean isGeography;

        public Builder() {
            // A new geometry builder starts with type GEOMETRY. The copy constructor instead takes
            // the type from the field it copies.
            this.type = FieldType.GEOMETRY;
        }

        public Builder(GeometryFieldJDBC field) {
            super(field);
            this.geometryType = field.geometryType;
            this.extent = field.extent;
            this.drawingInfo = field.drawingInfo;
            this.displayField = field.displayField;
            this.isGeography = field.isGeography;
        }

        public Builder(String name) {
            // Sets name and type directly on the inherited builder state instead of calling the
            // two-argument superclass constructor.
            this.name = name;
            this.type = FieldType.GEOMETRY;
        }

        @Override
        public Builder withGeometryType(GeometryType value) {
            this.geometryType = value;
            return self();
        }

        @Override
        public Builder withExtent(ExtentSde value) {
            this.extent = value;
            return self();
        }

        @Override
        public Builder withDrawingInfo(DrawingInfoNode value) {
            this.drawingInfo = value;
            return self();
        }

        @Override
        public Builder withDisplayField(String value) {
            this.displayField = value;
            return self();
        }

        /**
         * Bound to the JSON property "isGeography". A missing value leaves it false.
         */
        @JsonProperty("isGeography")
        public Builder withIsGeography(boolean value) {
            this.isGeography = value;
            return self();
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public GeometryFieldJDBC build() {
            return new GeometryFieldJDBC(this);
        }
    }
}
