/*
 * Represents unary minus over one numeric expression. Construction rejects a non-numeric argument.
 * Type, children and window status all pass through from that single argument.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;
import com.google.common.collect.Lists;

import java.util.List;

public class Negation implements Operator {
    private final Expression argument;

    public Negation(Expression argument) {
        this.argument = argument;
        if (!argument.getFieldType().isNumeric()) {
            throw CalculationException.invalidOperator(this);
        }
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public FieldType getFieldType() {
        // Unlike Multiply and Subtract, this keeps the argument's own type, so negating an INT
        // stays INT.
        return argument.getFieldType();
    }

    @Override
    public String getSymbol() {
        return "-";
    }

    @Override
    public List<Expression> getChildren() {
        return Lists.newArrayList(argument);
    }

    @Override
    public boolean isWindowFunction() {
        return argument.isWindowFunction();
    }
}
