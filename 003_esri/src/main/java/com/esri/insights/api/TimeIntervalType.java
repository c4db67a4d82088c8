package com.esri.insights.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The width of a time bucket. The text form is the lowercase unit name, as requests carry it.
 */
public enum TimeIntervalType {
    MICROSECONDS("microseconds"),
    MILLISECONDS("milliseconds"),
    SECOND("second"),
    MINUTE("minute"),
    HOUR("hour"),
    DAY("day"),
    WEEK("week"),
    MONTH("month"),
    QUARTER("quarter"),
    YEAR("year"),
    DECADE("decade"),
    CENTURY("century"),
    MILLENNIUM("millennium");

    private final String text;

    TimeIntervalType(String text) {
        this.text = text;
    }

    /**
     * Matching is exact and case-sensitive. Text that matches no constant yields null, which the
     * tool parameters reject.
     */
    @JsonCreator
    public static TimeIntervalType fromString(String text) {
        for (TimeIntervalType type : values()) {
            if (type.text.equals(text)) return type;
        }
        return null;
    }

    @JsonValue
    public String valueOf() {
        return text;
    }
}
