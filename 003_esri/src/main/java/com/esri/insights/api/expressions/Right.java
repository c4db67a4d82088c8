/*
 * Models a function over a text expression and an optional integer count, with a STRING result.
 * Construction checks that the text is text-typed and, when a count is given, that it is
 * integer-typed.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

import javax.annotation.Nullable;

public class Right extends BaseFunction {

    private final Expression text;
    private final Expression numChars;

    public Right(Expression text) {
        // The one-argument form passes null for the count. Every later step tolerates that null.
        this(text, null);
    }

    public Right(Expression text, @Nullable Expression numChars) {
        // The base constructor receives numChars even when it is null.
        super(text, numChars);
        this.text = text;
        this.numChars = numChars;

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
        // A null count is skipped, so in the one-argument form only the text decides window
        // status.
        boolean isWindowFunc = text.isWindowFunction();
        if (numChars != null) {
            isWindowFunc = isWindowFunc || numChars.isWindowFunction();
        }
        return isWindowFunc;
    }
}
