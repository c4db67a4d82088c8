/*
 * Aggregate minimum of one argument. It is typed like its argument, always reports itself as a
 * window function, and its accept requires an extended visitor.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.FieldType;

public class Min extends UnaryFunction {

    public Min(Expression argument) {
        super(argument);
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.extended().visit(this);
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
