/*
 * A concrete field type for remote datasets whose extent type is Extent. It adds no state of its
 * own, so all values live in AbstractField. Jackson builds it through the nested Builder from
 * "name" and "type" plus any inherited settings.
 */
package com.esri.insights.connectors.remote.dataset;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.featurelayer.Extent;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonDeserialize(builder = RemoteField.Builder.class)
public final class RemoteField extends AbstractField<Extent> {
    /**
     * Private, so instances come only from Builder.build.
     */
    private RemoteField(RemoteField.Builder builder) {
        super(builder);
    }

    public static class Builder extends AbstractField.Builder<Extent, Builder> {
        /**
         * Name and type are required up front, and other attributes such as alias, length or
         * extent are chained before build.
         */
        public Builder(@JsonProperty("name") String name, @JsonProperty("type") FieldType type) {
            super(name, type);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public RemoteField build() {
            return new RemoteField(this);
        }
    }
}
