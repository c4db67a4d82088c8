/*
 * A view field defined by an expression. Jackson builds it through CalculatedFieldBuilder, mapping
 * each JSON key to the matching with-prefixed setter, such as "expression" to withExpression, and
 * the common keys to the inherited setters; build then hands the builder to the constructor.
 */
package com.esri.insights.ads;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

@JsonDeserialize(builder = CalculatedField.CalculatedFieldBuilder.class)
public class CalculatedField extends AdsField {
    private final String expression;

    public CalculatedField(CalculatedFieldBuilder builder) {
        super(builder);
        this.expression = builder.expression;
    }

    public String getExpression() {
        return expression;
    }

    @JsonPOJOBuilder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CalculatedFieldBuilder extends Builder<CalculatedFieldBuilder> {
        /**
         * Stays null when withExpression is never called.
         */
        private String expression = null;

        public CalculatedFieldBuilder withExpression(String expression) {
            this.expression = expression;
            return this;
        }

        @Override
        public CalculatedFieldBuilder self() {
            return this;
        }

        @Override
        public CalculatedField build() {
            return new CalculatedField(this);
        }
    }
}
