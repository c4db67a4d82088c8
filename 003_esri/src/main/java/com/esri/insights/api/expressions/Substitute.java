/*
 * Models a function over a source, an old text and a new text, all of which must be STRING. The
 * result is STRING, and it counts as a window function when any argument does.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class Substitute extends BaseFunction {

    private final Expression source;
    private final Expression oldText;
    private final Expression newText;

    public Substitute(Expression source, Expression oldText, Expression newText) {
        super(source, oldText, newText);
        this.source = source;
        this.oldText = oldText;
        this.newText = newText;

        // Exact equality with STRING is required, which is stricter than the isText() check used
        // by Right and Value. A type that passes isText() but is not STRING is rejected here.
        if (source.getFieldType() != FieldType.STRING
                || oldText.getFieldType() != FieldType.STRING
                || newText.getFieldType() != FieldType.STRING) {
            throw CalculationException.invalidFunction(this);
        }
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public FieldType getFieldType() {
        return FieldType.STRING;
    }

    public Expression getSource() {
        return source;
    }

    public Expression getOldText() {
        return oldText;
    }

    public Expression getNewText() {
        return newText;
    }

    @Override
    public boolean isWindowFunction() {
        return source.isWindowFunction() || oldText.isWindowFunction() || newText.isWindowFunction();
    }
}
