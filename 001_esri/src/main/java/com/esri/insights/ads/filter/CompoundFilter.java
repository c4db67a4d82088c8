package com.esri.insights.ads.filter;

import com.esri.insights.ads.AdsField;
import com.esri.insights.api.expressions.Expression;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A condition on multiple fields with nested conditions with a specified compound parameter
 * Used to represent AndOperator, OrOperator, and Not operator
 * For Not operator, only the first nested condition is used
 * Nested conditions can be attribute conditions or nested compound conditions
 */
@JsonDeserialize(as= CompoundFilter.class)
public class CompoundFilter extends Filter {

    private final Collection<Filter> values;
    private final Filter value;

    public CompoundFilter(@JsonProperty("operator") Operator operator,
                          @JsonProperty("values") Collection<Filter> values,
                          @JsonProperty("value") Filter value) {
        super(operator);
        // The copy keeps the incoming iteration order, which decides which child NOT negates. Null
        // becomes an empty list.
        this.values = values == null ? new ArrayList<>() : new ArrayList<>(values);
        this.value = value;
    }

    /**
     * The same fields are passed down unchanged to every nested filter.
     */
    @Override
    public Expression asExpression(List<AdsField> fields) {
        return ADSConditions.compoundAsPredicate(this, fields);
    }

    public Collection<Filter> getValues() {
        return new ArrayList<>(values);
    }

    public Filter getValue() {
        return value;
    }

}
