/*
 * Represents a MID call that takes characters of a text from an integer start position, with an
 * optional integer length, and is typed STRING. The two-argument constructor passes a null length,
 * which validation and isWindowFunction treat as absent.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class Mid extends BaseFunction {
    private final Expression text;
    private final Expression startNum;
    private final Expression numChars;

    public Mid(Expression text, Expression startNum) {
        this(text, startNum, null);
    }

    public Mid(Expression text, Expression startNum, Expression numChars) {
        super(text, startNum, numChars);
        this.text = text;
        this.startNum = startNum;
        this.numChars = numChars;
        // Text and start are both required; only the length may be null.
        boolean valid = text.getFieldType().isText()
                && startNum.getFieldType().isInteger()
                && (numChars == null || numChars.getFieldType().isInteger());
        if (!valid) {
            throw CalculationException.invalidFunction(this);
        }
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public FieldType getFieldType() {
        // Always STRING, whatever the input types.
        return FieldType.STRING;
    }

    public Expression getText() {
        return text;
    }

    public Expression getStartNum() {
        return startNum;
    }

    public Expression getNumChars() {
        return numChars;
    }

    @Override
    public boolean isWindowFunction() {
        boolean result = text.isWindowFunction() || startNum.isWindowFunction();
        if (numChars != null) {
            return result || numChars.isWindowFunction();
        }
        return result;
    }
}
