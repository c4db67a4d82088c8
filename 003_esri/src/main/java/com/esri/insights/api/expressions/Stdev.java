/*
 * A numeric-only function typed DOUBLE that always counts as a window function, overriding
 * UnaryFunction's argument-based answer.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class Stdev extends UnaryFunction {

    public Stdev(Expression argument) {
        super(argument);
        if (!argument.getFieldType().isNumeric()) {
            throw CalculationException.invalidFunction(this);
        }
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        // Dispatch goes two levels deep through extended().extended(), unlike Sum's single
        // extended() call.
        visitor.extended().extended().visit(this);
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
