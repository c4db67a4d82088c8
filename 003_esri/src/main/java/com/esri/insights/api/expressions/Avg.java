/*
 * Averages one numeric expression, producing DOUBLE, and is always treated as a window function.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class Avg extends UnaryFunction {
    public Avg(Expression argument) {
        super(argument);
        if (!argument.getFieldType().isNumeric()) {
            throw CalculationException.invalidFunction(this);
        }
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        // Dispatches through the visitor's extended form, not the base visit methods.
        visitor.extended().visit(this);
    }

    @Override
    public FieldType getFieldType() {
        return FieldType.DOUBLE;
    }

    @Override
    public boolean isWindowFunction() {
        return true;
    }
}
