/*
 * Aggregate maximum of one argument. It is typed like its argument, always reports itself as a
 * window function and can only be visited through an extended visitor.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.FieldType;

public class Max extends UnaryFunction {

    public Max(Expression argument) {
        super(argument);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.extended().extended().visit(this);
    }

    @Override
    public FieldType getFieldType() {
        return argument.getFieldType();
    }

    @Override
    public boolean isWindowFunction() {
        return true;
    }
}
