/*
 * Builds an expression-tree node that multiplies two numeric operands. The operand types are
 * checked when the node is built. The node reports its children, its symbol and its window status
 * to the visitors that walk the tree.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;
import com.google.common.collect.Lists;

import java.util.List;

public class Multiply implements Operator {

    private final Expression left;

    private final Expression right;

    public Multiply(Expression left, Expression right) {
        this.left = left;
        this.right = right;
        // The check runs when the node is built, so a non-numeric side fails here and not when the
        // tree is later visited.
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
        // The result is DOUBLE even when both operands are integers.
        return FieldType.DOUBLE;
    }

    @Override
    public List<Expression> getChildren() {
        return Lists.newArrayList(left, right);
    }

    @Override
    public String getSymbol() {
        return "*";
    }

    @Override
    public boolean isWindowFunction() {
        return left.isWindowFunction() || right.isWindowFunction();
    }
}
