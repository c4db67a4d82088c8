package com.esri.insights.api.expressions;

import com.esri.insights.api.FieldType;

import java.util.Collections;
import java.util.List;

/**
 * The SQL NULL value. It holds no value, so it is no Literal; visitors render it as NULL and leave
 * it out of IN lists. It reports INT, so it is never taken for a string or a date.
 */
public class Null implements Expression {

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public List<Expression> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public FieldType getFieldType() {
        return FieldType.INT;
    }

    @Override
    public boolean isWindowFunction() {
        return false;
    }

    @Override
    public String asText() {
        return "NULL";
    }
}
