/*
 * Lists the classification methods that can be chosen, each mapped to a JSON value by its
 * JsonProperty annotation.
 */
package com.esri.insights.api.analysis;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ClassificationType {
    @JsonProperty("EqualInterval")
    EQUAL_INTERVAL("EqualInterval"),

    @JsonProperty("GeometricInterval")
    GEOMETRIC_INTERVAL("GeometricInterval"),

    @JsonProperty("NaturalBreaks")
    NATURAL_BREAKS("NaturalBreaks"),

    @JsonProperty("EqualArea")
    EQUAL_AREA("EqualArea"),

    @JsonProperty("StandardDeviation")
    STANDARD_DEVIATION("StandardDeviation");

    /**
     * Holds the same text as the JSON value, so getName returns exactly what serialization writes.
     */
    private String name;

    ClassificationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
