/*
 * Models a function with no arguments whose result type is TIMESTAMP and which never counts as a
 * window function.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.FieldType;

public class Now extends BaseFunction {
    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public FieldType getFieldType() {
        return FieldType.TIMESTAMP;
    }

    @Override
    public boolean isWindowFunction() {
        return false;
    }
}
