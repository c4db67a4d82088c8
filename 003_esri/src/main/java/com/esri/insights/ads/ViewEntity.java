/*
 * An entity definition that also carries the id of a view. Jackson builds it through the nested
 * Builder, which adds withViewId to the inherited builder.
 */
package com.esri.insights.ads;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@JsonDeserialize(builder = ViewEntity.Builder.class)
public class ViewEntity extends EntityDefinition {

    private final String viewId;

    public ViewEntity(Builder builder) {
        super(builder);
        this.viewId = builder.viewId;
    }

    @JsonProperty("viewId")
    public String getViewId() {
        return viewId;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder
    public static class Builder extends EntityDefinition.EntityDefinitionBuilder {

        /**
         * Stays null when the JSON has no viewId.
         */
        private String viewId = null;

        @JsonProperty("viewId")
        public Builder withViewId(String viewId) {
            this.viewId = viewId;
            return this;
        }

        @Override
        public EntityDefinition build() {
            return new ViewEntity(this);
        }
    }

}
