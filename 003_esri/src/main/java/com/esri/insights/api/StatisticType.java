/*
 * Lists the aggregate statistics, each tied to the lowercase text Jackson reads and writes, and
 * derives the field type a statistic's result takes from the input field type.
 */
package com.esri.insights.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum StatisticType {
    COUNT("count"),
    SUM("sum"),
    MIN("min"),
    MAX("max"),
    AVG("avg"),
    STDDEV("stddev"),
    VAR("var"),
    COUNT_DISTINCT("count_distinct"),
    SPATIAL_EXTENT("spatial_extent"),
    MODE("mode"),
    MEDIAN("median"),
    PERCENTILE("percentile");

    private final String text;

    StatisticType(String text) {
        this.text = text;
    }

    @JsonCreator
    public static StatisticType fromString(String text) {
        for (StatisticType type : values()) {
            if (type.text.equals(text)) return type;
        }
        // Text matching no constant, including null, yields null rather than an exception, so
        // callers must check the result.
        return null;
    }

    @JsonValue
    public String valueOf() {
        return text;
    }

    public FieldType getResultFieldType(FieldType fieldType){
        // MIN, MAX and MODE keep the input type; SPATIAL_EXTENT gives STRING; every other
        // statistic gives DOUBLE, so COUNT on a STRING field gives DOUBLE.
        if (this == MAX || this == MIN || this == MODE){
            return fieldType;
        } else if (this == SPATIAL_EXTENT){
            return FieldType.STRING;
        } else {
            return FieldType.DOUBLE;
        }
    }
}
