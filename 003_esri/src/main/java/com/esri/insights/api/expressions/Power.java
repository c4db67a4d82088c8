/*
 * Abstract base for raising a number to an exponent. It stores both operands and always reports a
 * DOUBLE result. The constructor accepts any types, so the numeric check is left to subclasses
 * through isValid.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.FieldType;
import com.google.common.collect.Lists;

import java.util.List;

public abstract class Power implements Expression {

    protected final Expression number;
    protected final Expression exponent;

    protected Power(Expression number, Expression exponent) {
        this.number = number;
        this.exponent = exponent;
    }

    /**
     * Both operands must have numeric field types. This returns false instead of throwing, so the
     * caller decides how to fail.
     */
    protected static boolean isValid(Power power) {
        return power.number.getFieldType().isNumeric() && power.exponent.getFieldType().isNumeric();
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public FieldType getFieldType() {
        return FieldType.DOUBLE;
    }

    @Override
    public List<Expression> getChildren() {
        return Lists.newArrayList(number, exponent);
    }

    public Expression getNumber() {
        return number;
    }

    public Expression getExponent() {
        return exponent;
    }

    @Override
    public boolean isWindowFunction() {
        return number.isWindowFunction() || exponent.isWindowFunction();
    }
}
