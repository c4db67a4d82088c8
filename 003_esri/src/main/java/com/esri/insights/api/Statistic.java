/*
 * Immutable description of one statistic: a StatisticType applied to an input field, written to an
 * output field, with an optional numeric value. All getters are hidden from Jackson.
 */
package com.esri.insights.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

public class Statistic {
    private final StatisticType type;
    private final String field;
    private final String outField;
    private final Double value;

    public Statistic(StatisticType type, String field, String outField) {
        this.type = type;
        this.field = field;
        this.outField = outField;
        // This constructor always leaves value null.
        this.value = null;
    }

    /**
     * The JsonProperty-annotated parameters let Jackson bind JSON keys type, field, outField and
     * value to this constructor. Both field and value may be null.
     */
    public Statistic(@JsonProperty("type") StatisticType type,
                     @JsonProperty("field") @Nullable String field,
                     @JsonProperty("outField") String outField,
                     @JsonProperty("value") @Nullable Double value) {
        this.type = type;
        this.field = field;
        this.outField = outField;
        this.value = value;
    }

    @JsonIgnore
    public StatisticType getType() {
        return type;
    }

    @JsonIgnore
    @Nullable
    public String getField() {
        return field;
    }

    @JsonIgnore
    public String getOutField() {
        return outField;
    }

    @JsonIgnore
    @Nullable
    public Double getValue() {
        return value;
    }

    @Override
    public String toString() {
        // field and outField are wrapped in single quotes, so a null field prints as field='null'.
        return "Statistic{type=" + type + ", field='" + field + '\'' + ", outField='" + outField + '\'' + ", value=" + value + '}';
    }
}
