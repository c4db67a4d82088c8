/*
 * A numeric-only function typed DOUBLE that always counts as a window function.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class Sum extends UnaryFunction {

    public Sum(Expression argument) {
        super(argument);
        if (!argument.getFieldType().isNumeric()) {
            throw CalculationException.invalidFunction(this);
        }
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        // Dispatches through a single extended() level, while Stdev goes through two.
        visitor.extended().visit(this);
    }

    @Override
    public FieldType getFieldType() {
        return FieldType.DOUBLE;
    }

    @Override
    public boolean isWindowFunction() {
        // This overrides UnaryFunction, which would otherwise take window status from the
        // argument.
        return true;
    }
}
