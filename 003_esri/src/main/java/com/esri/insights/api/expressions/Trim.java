/*
 * Represents a trim call as a two-operand expression whose operands are the character and the
 * text, plus which ends to trim; the result type is always text.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.FieldType;

/**
 * Represents a string trim expression function.
 *
 *
 */
public class Trim extends BinaryFunction {


    public enum Type {
        BOTH, LEADING, TRAILING
    }

    private final Type type;

    /**
     * The parent receives the character operand first and the text second.
     */
    public Trim(Type type, Expression ch, Expression term) {
        super(ch, term);
        this.type = type;
    }

    public Type getTrimType() {
        return type;
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public FieldType getFieldType() {
        return FieldType.STRING;
    }

}
