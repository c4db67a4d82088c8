/*
 * Base for filters that compare one field against literal values. It holds the operator through
 * Filter, plus either a list of values or a single raw JSON value node. The list is copied on
 * construction and again on every get, so callers never share the stored list.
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
                           @JsonProperty("values") JsonNode value) {
        super(operator);
        this.values = values == null ? new ArrayList<>() : new ArrayList<>(values);
        this.value = value;
    }

    public List<Object> getValues() {
        return new ArrayList<>(values);
    }

    public JsonNode getValue() {
        return value;
    }
}
