/*
 * Base for filters that compare one field against values, given either as a list of values or as a
 * single JSON value node.
 */
package com.esri.insights.ads.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public abstract class AttributeFilter extends Filter {
    private final List<Object> values;
    private final JsonNode value;

    public AttributeFilter(@JsonProperty("operator") Operator operator,
                              @JsonProperty("values") List<Object> values,
                              @JsonProperty("value") JsonNode value) {
        super(operator);
        // A null list becomes an empty list and the input is copied. getValues also returns a
        // fresh copy, so callers cannot change the stored list.
        this.values = values == null ? new ArrayList<>() :  new ArrayList<>(values);
        this.value = value;
    }

    @JsonProperty("values")
    public List<Object> getValues() { return new ArrayList<>(values); }

    @JsonProperty("value")
    public JsonNode getValue() { return value; }
}
