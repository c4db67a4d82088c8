/*
 * Represents a LEFT call that takes the leading characters of a text, with an optional integer
 * count, and is typed STRING.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class Left extends BaseFunction {
    private final Expression text;
    private final Expression numChars;

    public Left(Expression text) {
        // The one-argument form passes a null count, which the later checks treat as absent.
        this(text, null);
    }

    public Left(Expression text, Expression numChars) {
        super(text, numChars);
        this.text = text;
        this.numChars = numChars;
        // The text is checked first and the count only when present; both failures raise the same
        // invalid-function error.
        if (!text.getFieldType().isText()) {
            throw CalculationException.invalidFunction(this);
        }
        if (numChars != null && !numChars.getFieldType().isInteger()) {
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

    public Expression getText() {
        return text;
    }

    public Expression getNumChars() {
        return numChars;
    }

    @Override
    public boolean isWindowFunction() {
        // Because && binds tighter than ||, a null count is skipped instead of dereferenced.
        return text.isWindowFunction() || numChars != null && numChars.isWindowFunction();
    }
}
