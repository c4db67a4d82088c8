/*
 * Defines the field type used by remote datasets: an AdvancedField whose extent is an Extent.
 * Name, type, alias, domain and geometry details all live in the base class. The nested Builder is
 * also Jackson's way in when reading and needs only a name and a type, while getBuilderClone
 * copies an existing field into a new builder.
 */
package com.esri.insights.connectors.remote.dataset;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AdvancedField;
import com.esri.insights.api.featurelayer.Extent;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * Empty or null properties are left out of the JSON, and reading goes through Builder.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonDeserialize(builder = RemoteField.Builder.class)
public final class RemoteField extends AdvancedField<Extent> {

    private RemoteField(Builder builder) {
        super(builder);
    }

    @JsonPOJOBuilder
    public static class Builder extends AdvancedField.Builder<Extent, Builder> {

        public Builder(@JsonProperty("name") String name, @JsonProperty("type") FieldType type) {
            super(name, type);
        }

        public Builder(RemoteField from) {
            super(from);
        }

        /**
         * Returns this typed as the subclass so the base class's with-methods, such as withAlias
         * and withExtent, keep chaining on RemoteField.Builder.
         */
        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public RemoteField build() {
            return new RemoteField(this);
        }
    }

    @Override
    public Builder getBuilderClone() {
        return new Builder(this);
    }
}
