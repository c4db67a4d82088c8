/*
 * A field computed from an expression string. AdsField.Deserializer picks this type when the JSON
 * object has an "expression" key, and Jackson then builds it through CalculatedFieldBuilder.
 */
package com.esri.insights.ads;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@JsonDeserialize(builder = CalculatedField.CalculatedFieldBuilder.class)
public class CalculatedField extends AdsField {

    /**
     * The expression text as read from "expression"; it is stored without being parsed or checked.
     */
    private final String expression;

    public CalculatedField(CalculatedField.CalculatedFieldBuilder builder) {
        super(builder);

        this.expression = builder.expression;
    }

    @JsonProperty("expression")
    public String getExpression() {
        return expression;
    }

    @JsonPOJOBuilder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CalculatedFieldBuilder extends AdsField.Builder<CalculatedField.CalculatedFieldBuilder> {
        /**
         * Stays null when the JSON has no "expression" key; build() does not test it.
         */
        private String expression = null;

        @JsonProperty("expression")
        public CalculatedField.CalculatedFieldBuilder withExpression(String expression) {
            this.expression = expression;

            return this;
        }

        /**
         * Returning this binds T, so the inherited withName and withType calls return
         * CalculatedFieldBuilder and can be followed by withExpression.
         */
        @Override
        public CalculatedField.CalculatedFieldBuilder self() {
            return this;
        }

        @Override
        public CalculatedField build() {
            return new CalculatedField(this);
        }
    }
}
