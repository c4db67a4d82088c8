/*
 * Lists the calculation operators and turns text into them. fromString matches a constant's name
 * ignoring case, or one of its symbols exactly, and returns null when nothing matches. Only ADD,
 * SUBTRACT, DIVIDE and MULTIPLY carry symbols.
 */
package com.esri.ads.dialect.featurelayer.calculation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Calculation operators allowed in the query dialect
 *
 */
public enum CalculationOperators implements ICalculationOperator {

    WINDOW_AVG, WINDOW_MIN, WINDOW_MAX, WINDOW_SUM, WINDOW_STDDEV, WINDOW_LAG,
    SIN, COS, TAN, ASIN, ACOS, ATAN, LOWER, UPPER, CHAR_LENGTH, ABS, FLOOR, CEILING, LOG, LOG10, SIGN,
    ADD("+"), SUBTRACT("-"), DIVIDE("/"), MULTIPLY("*"), CONCAT, MOD, ROUND, POWER, TRIM, EXTRACT, SUBSTRING, CURRENT_DATE,
    CURRENT_TIME, CURRENT_TIMESTAMP, POSITION, TRUNCATE, NULLIF, CAST, ADD_DAYS, SUBTRACT_DAYS,
    SECONDS_BETWEEN, MINUTES_BETWEEN, HOURS_BETWEEN, DAYS_BETWEEN, MONTHS_BETWEEN, YEARS_BETWEEN,
    NEGATION, CASE, DATEVALUE, DATE, VALUE, SUBSTITUTE, DAYOFWEEK, SUM_BIG;

    /**
     * Symbols such as "+" that fromString also accepts; it is empty for constants declared without
     * arguments.
     */
    private final Set alternateNames = new HashSet<>();

    private CalculationOperators(String... alternatives) {
        alternateNames.addAll(Arrays.asList(alternatives));
    }

    public static CalculationOperators fromString(String text) {
        if (text != null) {
            for (CalculationOperators b : CalculationOperators.values()) {
                // "sin" finds SIN by name, and "+" finds ADD through its symbol.
                if (text.equalsIgnoreCase(b.name()) || b.alternateNames.contains(text)) {
                    return b;
                }
            }
        }
        return null;
    }

    @Override
    public String getName() {
        // Gives the constant name rather than the symbol, so ADD yields "ADD".
        return this.name();
    }

}
