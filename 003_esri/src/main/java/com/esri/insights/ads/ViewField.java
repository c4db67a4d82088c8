/*
 * An entity field that adds a fieldId. Jackson deserializes it through ViewFieldBuilder, and that
 * builder ignores unknown properties.
 */
package com.esri.insights.ads;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@JsonDeserialize(builder = ViewField.ViewFieldBuilder.class)
public class ViewField extends EntityField {

    private final String fieldId;

    public ViewField(ViewField.ViewFieldBuilder builder) {
        super(builder);
        this.fieldId = builder.fieldId;
    }



    @JsonProperty("fieldId")
    public String getFieldId() {
        return fieldId;
    }

    @JsonPOJOBuilder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ViewFieldBuilder extends EntityField.EntityFieldBuilder<ViewField.ViewFieldBuilder> {

        /**
         * Stays null when the JSON has no fieldId.
         */
        private String fieldId = null;

        @JsonProperty("fieldId")
        public ViewField.ViewFieldBuilder withFieldId(String fieldId) {
            this.fieldId = fieldId;
            return this;
        }

        @Override
        public ViewField.ViewFieldBuilder self() {
            return this;
        }

        @Override
        public ViewField build() {
            return new ViewField(this);
        }

    }

}
