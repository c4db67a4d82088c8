/*
 * Operators used in filter JSON, each bound to the exact symbol text found in requests. forSymbol
 * and toString map between symbol and constant for Jackson, in both directions.
 */
package com.esri.insights.ads.filter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum Operator {
    EQ("="), EQUALS("EQUALS"), LIKE("LIKE"),
    IN("IN"), NEQ("NOT_EQUALS"), BETWEEN("BETWEEN"),
    NULL("IS_NULL"), NOT_NULL("IS_NOT_NULL"),
    GT("GREATER_THAN"), LT("LESS_THAN"),
    GTE("GREATER_THAN_OR_EQUAL"), LTE("LESS_THAN_OR_EQUAL"),
    INTERSECTS("esriSpatialRelIntersects"), WITHIN("esriSpatialRelWithin"),
    NOT("NOT"), AND("AND"), OR("OR");
    private final String symbol;

    Operator(String name) {
        this.symbol = name;
    }

    @JsonCreator
    public static Operator forSymbol(String symbol) {
        // Matching is exact and case-sensitive: "like" matches nothing, and the loop ends in an
        // IllegalArgumentException. Both "=" and "EQUALS" are accepted here, and Filter then folds
        // EQUALS into EQ.
        for (Operator op : Operator.values()) {
            if (op.symbol.equals(symbol)) {
                return op;
            }
        }
        throw new IllegalArgumentException();
    }

    @JsonValue
    @Override
    public String toString() {
        return symbol;
    }
}
