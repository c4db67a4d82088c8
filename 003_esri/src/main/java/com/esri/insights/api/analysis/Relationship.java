/*
 * Links two entity types with a cardinality. Both ends are written in the RestApi.Visible view as
 * identity references, so only each entity's id appears in the JSON. The cardinality is written
 * and read as its short symbol.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.annotation.JsonView;

public class Relationship<E extends EntityType> {
    private final E left;
    private final E right;
    private final Cardinality cardinality;

    public Relationship(@JsonProperty("left") E left, @JsonProperty("right") E right, @JsonProperty("cardinality") Cardinality cardinality) {
        this.left = left;
        this.right = right;
        this.cardinality = cardinality;
    }

    /**
     * With alwaysAsId, the left entity is serialized as its id rather than as a full object; the
     * right end below is treated the same way.
     */
    @JsonView(RestApi.Visible.class)
    @JsonIdentityReference(alwaysAsId = true)
    @JsonProperty("left")
    public E getLeft() {
        return this.left;
    }

    @JsonView(RestApi.Visible.class)
    @JsonIdentityReference(alwaysAsId = true)
    @JsonProperty("right")
    public E getRight() {
        return this.right;
    }

    @JsonView(RestApi.Visible.class)
    @JsonProperty("cardinality")
    public Cardinality getCardinality() {
        return this.cardinality;
    }

    public enum Cardinality {
        ONE_TO_ONE("1-1"),
        ONE_TO_MANY("1-n");

        private final String symbol;

        Cardinality(String symbol) {
            this.symbol = symbol;
        }

        @JsonCreator
        public static Cardinality forSymbol(String symbol) {
            for (Cardinality c : values()) {
                if (c.symbol.equals(symbol))
                    return c;
            }
            return null;
        }

        /**
         * Writes the symbol, so forSymbol and toValue round-trip each constant.
         */
        @JsonValue
        public String toValue() {
            return symbol;
        }
    }
}
