/*
 * Represents numeric addition of two expressions as an operator node with symbol "+", whose
 * children are the left and right operands in that order.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;
import com.google.common.collect.Lists;

import java.util.List;

public class Add implements Operator {

    private final Expression left;
    private final Expression right;

    public Add(Expression left, Expression right) {
        this.left = left;
        this.right = right;
        // Runs after both fields are set, so invalidOperator receives a fully populated node. Both
        // operand types must be numeric.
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
        // Always DOUBLE, even when both operands are integers.
        return FieldType.DOUBLE;
    }

    @Override
    public List<Expression> getChildren() {
        // Builds a new list on each call, so callers cannot alter the operands.
        return Lists.newArrayList(left, right);
    }

    @Override
    public String getSymbol() {
        return "+";
    }

    @Override
    public boolean isWindowFunction() {
        return left.isWindowFunction() || right.isWindowFunction();
    }
}
