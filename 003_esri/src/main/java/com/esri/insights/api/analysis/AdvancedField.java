/*
 * Adds geometry settings (geometry type, extent, drawing info, display field) and a coded-value
 * domain on top of the shared field data kept by AbstractField. The constructor takes the four
 * geometry values from the builder only when a geometry type is set, and then it requires an
 * extent. Otherwise all four are left null, while the domain is always taken.
 * Builder(AdvancedField) copies the stored state back into a builder so a field can be rebuilt
 * with changes. withGdbDomain stores a domain that has no coded values as null.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.GeometryType;
import com.esri.insights.api.featurelayer.DrawingInfoNode;
import com.esri.insights.api.featurelayer.Extent;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * The main type of field referenced by a {@link Dataset}.
 */
public abstract class AdvancedField<E extends Extent> extends AbstractField implements GeometryField<E>, WithDomains {

    /**
     * Null means the field carries no geometry; in that case extent, drawingInfo and displayField
     * are null as well.
     */
    private final GeometryType geometryType;
    private final E extent;
    private final DrawingInfoNode drawingInfo;
    private final String displayField;
    protected final CodedValueDomainDataset gdbDomain;

    /**
     * With a geometry type set but no extent, requireNonNull throws NullPointerException("Extent
     * required"). Without a geometry type, any drawing info or display field set on the builder is
     * dropped.
     */
    protected AdvancedField(Builder<E, ?> builder) {
        super(builder);
        if (builder.geometryType != null) {
            geometryType = builder.geometryType;
            extent = Objects.requireNonNull(builder.extent, "Extent required");
            drawingInfo = builder.drawingInfo;
            displayField = builder.displayField;
        } else {
            geometryType = null;
            extent = null;
            drawingInfo = null;
            displayField = null;
        }
        gdbDomain = builder.gdbDomain;
    }

    public GeometryType getGeometryType() {
        return geometryType;
    }

    public E getExtent() {
        return extent;
    }

    public DrawingInfoNode getDrawingInfo() {
        return drawingInfo;
    }

    public String getDisplayField() {
        return displayField;
    }

    @Override
    public String toString() {
        return getStringJoiner().toString();
    }

    @Override
    public CodedValueDomainDataset getGdbDomain(){
        return gdbDomain;
    }


    /**
     * Extends the parent's joiner with geometryType and extent only when they are non-null.
     * Drawing info, display field and domain never appear in toString.
     */
    protected StringJoiner getStringJoiner() {
        StringJoiner s = super.getStringJoiner();
        if (geometryType != null) {
            s.add("geometryType=" + geometryType);
        }
        if (extent != null) {
            s.add("extent=" + extent);
        }
        return s;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdvancedField)) return false;
        AdvancedField<?> that = (AdvancedField<?>) o;
        // Besides the parent's fields, all five fields of this class take part in equality,
        // including the domain, so two fields that differ only in coded values are not equal.
        return super.equals(o) &&
                getGeometryType() == that.getGeometryType() &&
                Objects.equals(getExtent(), that.getExtent()) &&
                Objects.equals(getDrawingInfo(), that.getDrawingInfo()) &&
                Objects.equals(getDisplayField(), that.getDisplayField()) &&
                Objects.equals(getGdbDomain(), that.getGdbDomain());
    }


    @Override
    public int hashCode() {
        // Hashes the same five values that equals compares at this level.
        return Objects.hash(getGeometryType(), getExtent(), getDrawingInfo(), getDisplayField(), getGdbDomain());
    }

    public abstract Builder getBuilderClone();

    /**
     * B is the concrete builder type, so the with* setters inherited by subclasses return that
     * type through self() and calls can be chained.
     */
    @JsonPOJOBuilder
    public static abstract class Builder<
            E extends Extent,
            B extends Builder<E, B>
            > extends AbstractField.Builder<B> implements GeometryFieldBuilder<E> {

        private GeometryType geometryType;
        private E extent;
        private DrawingInfoNode drawingInfo;
        private String displayField;
        protected CodedValueDomainDataset gdbDomain;

        protected Builder() {
        }

        public Builder(String name,
                       FieldType type) {
            super(name, type);
        }

        /**
         * Takes every value as it is stored, with no re-check, so a builder made from a geometry
         * field already holds its extent.
         */
        public Builder(AdvancedField<E> from) {
            super(from);
            geometryType = from.geometryType;
            extent = from.extent;
            drawingInfo = from.drawingInfo;
            displayField = from.displayField;
            gdbDomain = from.gdbDomain;
        }

        @Override
        public B withGeometryType(GeometryType value) {
            geometryType = value;
            return self();
        }

        @Override
        public B withExtent(E value) {
            extent = value;
            return self();
        }

        @Override
        public B withDrawingInfo(DrawingInfoNode value) {
            drawingInfo = value;
            return self();
        }

        @Override
        public B withDisplayField(String value) {
            displayField = value;
            return self();
        }

        /**
         * Bound to the JSON property "gdbDomain". A domain whose getCodedValues() is empty is
         * stored as null, so on build it becomes getGdbDomain() == null, the same as a missing
         * domain.
         */
        @JsonProperty("gdbDomain")
        public B withGdbDomain(CodedValueDomainDataset value) {
            if (value != null && value.getCodedValues().isEmpty()) {
                this.gdbDomain = null;
            } else {
                this.gdbDomain = value;
            }
            return self();
        }
    }
}
