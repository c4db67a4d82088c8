/*
 * Field roles that Jackson writes as their stored strings through the JsonValue toString, so
 * dayofweek and dayofmonth appear as day-of-week and day-of-month rather than as their constant
 * names.
 */
package com.esri.insights.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum fieldRole {

    geo("geo"),
    string("string"),
    number("number"),
    ratio("ratio"),
    time("time"),
    minute("minute"),
    hour("hour"),
    dayofweek("day-of-week"),
    dayofmonth("day-of-month"),
    month("month"),
    quarter("quarter"),
    year("year")
    ;

    private final String name;

    @JsonCreator
    private fieldRole(String value) {
        name = value;
    }

    @Override
    @JsonValue
    public String toString() {
       return this.name;
    }
}
