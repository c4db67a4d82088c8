/*
 * Represents numeric division of two operands; the types are checked at construction, and the node
 * is visited through the base visitor.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;
import com.google.common.collect.Lists;

import java.util.List;

public class Divide implements Operator {
    private final Expression left;
    private final Expression right;

    public Divide(Expression left, Expression right) {
        this.left = left;
        this.right = right;
        // An operand that is not numeric is rejected, for example a string divided by 2.
        if (!left.getFieldType().isNumeric() || !right.getFieldType().isNumeric()) {
            throw CalculationException.invalidOperator(this);
        }
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public FieldType getFieldType() {
        // The result is always DOUBLE, even for two integers, so 7 / 2 is typed as a double rather
        // than an int.
        return FieldType.DOUBLE;
    }

    @Override
    public List<Expression> getChildren() {
        return Lists.newArrayList(left, right);
    }

    @Override
    public String getSymbol() {
        return "/";
    }

    @Override
    public boolean isWindowFunction() {
        return left.isWindowFunction() || right.isWindowFunction();
    }
}
