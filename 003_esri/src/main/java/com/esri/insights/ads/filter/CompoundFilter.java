/*
 * Groups child filters under AND, OR or NOT and converts them through
 * ADSConditions.compoundAsPredicate, which recurses into each child.
 */
package com.esri.insights.ads.filter;

import com.esri.insights.ads.AdsField;
import com.esri.insights.api.expressions.Expression;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Pointing deserialization at this class itself replaces the custom deserializer inherited from
 * Filter. As a result, Filter.Deserializer's treeToValue call binds through this constructor
 * instead of looping back.
 */
@JsonDeserialize(as=CompoundFilter.class)
public class CompoundFilter extends Filter {
    private final Collection<Filter> values;
    private final Filter value;

    public CompoundFilter(@JsonProperty("operator") Operator operator,
                          @JsonProperty("values") Collection<Filter> values,
                          @JsonProperty("value") Filter value) {
        super(operator);
        this.values = values == null ? new ArrayList<>() :  new ArrayList<>(values);
        this.value = value;
    }

    @Override
    public Expression asExpression(List<AdsField> fields) {
        return ADSConditions.compoundAsPredicate(this, fields);
    }

    @JsonProperty("values")
    public Collection<Filter> getValues() { return new ArrayList<>(values); }

    @JsonProperty("value")
    public Filter getValue() { return value; }
}
