/*
 * Base for binary comparisons that holds a left and a right operand and exposes them as its two
 * children. It renders them as left, the subclass's symbol from getSymbol, then right. As an
 * Expression.Predicate it takes the predicate default field type, and it counts as a window
 * function whenever either operand does.
 */
package com.esri.insights.api.expressions;

import com.google.common.collect.Lists;

import java.util.List;

public abstract class ComparisonOperator implements Operator, Expression.Predicate {
    protected final Expression leftOperand;
    protected final Expression rightOperand;

    protected ComparisonOperator(Expression leftOperand, Expression rightOperand) {
        this.leftOperand = leftOperand;
        this.rightOperand = rightOperand;
    }

    /**
     * Returns true when both operands are date types or neither is; a date compared with an
     * integer gives false, while two integers or two dates give true.
     */
    protected static boolean isValid(ComparisonOperator operator) {
        return (!operator.leftOperand.getFieldType().isDateType() && !operator.rightOperand.getFieldType().isDateType())
                || operator.leftOperand.getFieldType().isDateType() == operator.rightOperand.getFieldType().isDateType();
    }

    public Expression getLeftOperand() {
        return leftOperand;
    }

    public Expression getRightOperand() {
        return rightOperand;
    }

    @Override
    public List<Expression> getChildren() {
        return Lists.newArrayList(leftOperand, rightOperand);
    }

    @Override
    public String toString() {
        return "Operator{" +
                "type=" + getClass().getSimpleName() +
                ", leftOperand=" + leftOperand +
                ", rightOperand=" + rightOperand +
                '}';
    }

    @Override
    public String asText() {
        return leftOperand.asText() + " " + getSymbol() + " " + rightOperand.asText();
    }

    @Override
    public boolean isWindowFunction() {
        return leftOperand.isWindowFunction() || rightOperand.isWindowFunction();
    }
}
