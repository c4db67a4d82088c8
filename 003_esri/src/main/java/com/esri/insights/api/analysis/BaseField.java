/*
 * Builds an immutable field descriptor over an Extent-typed AdvancedField and adds an internal
 * name alongside the inherited name. Instances come only from Builder.build(). They are built
 * either directly or through getBuilderClone(), which seeds a new Builder from an existing field
 * so a copy can be changed and rebuilt.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.MoreObjects;

import java.util.Objects;

import javax.annotation.Nonnull;

@JsonDeserialize(builder = BaseField.Builder.class)
public final class BaseField extends AdvancedField<Extent> implements InternalField {

    private final String internalName;

    private BaseField(Builder builder) {
        super(builder);
        // Falls back to the field name when no internal name was set. For example, name "pop" with
        // no withInternalName call gives internalName "pop". Guava's firstNonNull throws if both
        // are null, so the stored value is never null.
        internalName = MoreObjects.firstNonNull(builder.internalName, getName());
    }

    @JsonView(RestApi.Visible.class)
    @Override
    @Nonnull
    @JsonProperty("internalName")
    public String getInternalName() {
        return internalName;
    }

    @Override
    public Builder getBuilderClone() {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseField)) return false;
        // Two fields are equal only when the inherited state and the internal names both match;
        // hashCode mixes the same two parts so equal fields hash alike.
        if (!super.equals(o)) return false;
        BaseField baseField = (BaseField) o;
        return getInternalName().equals(baseField.getInternalName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getInternalName());
    }

    @JsonPOJOBuilder
    public static class Builder extends AdvancedField.Builder<Extent, Builder> {

        private String internalName;

        /**
         * Gives Jackson a no-argument entry point for building a field from JSON.
         */
        protected Builder() {
        }

        public Builder(String name, FieldType type) {
            super(name, type);
        }

        public Builder(BaseField from) {
            super(from);
            // Copies the already resolved value, so a clone whose name is later changed keeps the
            // old internal name unless withInternalName is called again.
            internalName = from.internalName;
        }

        @JsonProperty("internalName")
        public Builder withInternalName(String value) {
            internalName = value;
            return self();
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public BaseField build() {
            return new BaseField(this);
        }
    }
}
