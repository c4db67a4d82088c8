/*
 * Converts between each role constant and its lowercase, hyphenated JSON text in both directions.
 * from finds the constant by scanning values(), and toString writes the text back. isDatePart
 * picks out the calendar and clock components.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.InsightsException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Roles indicate types that are richer than a primitive field type like Int or String.
 */
public enum  Role {

    GEO("geo"),

    STRING("string"),

    NUMBER("number"),

    RATIO("ratio"),

    TIME("time"),

    SECOND("second"),

    MINUTE("minute"),

    HOUR("hour"),

    DAY_OF_WEEK("day-of-week"),

    DAY_OF_MONTH("day-of-month"),

    MONTH("month"),

    QUARTER("quarter"),

    YEAR("year"),

    AREA("area"),

    LENGTH("length");

    private final String name;

    Role(String name) {
        this.name = name;
    }

    @JsonCreator
    public static Role from(String text) {
        // Matching is exact and case-sensitive, so "Geo" fails. A null text equals no name and
        // reaches the exception.
        for (Role role : Role.values()) {
            if (role.name.equals(text)) {
                return role;
            }
        }
        throw InsightsException.unknown("Unsupported role: " + text);
    }

    @JsonValue
    @Override
    public String toString() {
        return name;
    }

    /**
     * Only the eight calendar or clock components return true; TIME itself returns false.
     */
    public boolean isDatePart() {
        return this == SECOND || this == MINUTE || this == HOUR || this == DAY_OF_WEEK || this == DAY_OF_MONTH
                || this == MONTH || this == QUARTER || this == YEAR;
    }

}
