package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

/**
 * Represents upper case conversion expression function that takes an
 * argument of a text field type.
 *
 *
 */
public class Upper extends UnaryFunction {

    public Upper(Expression value) {
        super(value);
        // Any non-text argument is rejected. The check runs after super(value), so invalidFunction
        // gets a built function.
        if (!value.getFieldType().isText()) {
            throw CalculationException.invalidFunction(this);
        }
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public FieldType getFieldType() {
        // Always STRING.
        return FieldType.STRING;
    }

}
