/*
 * Wraps one expression as a bracketed group. Type, children and window status pass straight
 * through, and brackets are added only in the text form.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.FieldType;
import com.google.common.collect.Lists;

import java.util.List;

public class Parentheses implements Expression {

    private final Expression argument;

    public Parentheses(Expression argument) {
        this.argument = argument;
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public FieldType getFieldType() {
        return argument.getFieldType();
    }

    public Expression getArgument() {
        return argument;
    }

    @Override
    public List<Expression> getChildren() {
        return Lists.newArrayList(argument);
    }

    @Override
    public String asText() {
        // Each wrapper adds one pair of brackets, so two nested Parentheses around an argument
        // whose text is "x" render as "((x))".
        return "(" + argument.asText() + ")";
    }

    @Override
    public boolean isPredicate() {
        // A direct Predicate counts, and nested Parentheses defer to their own argument.
        return argument instanceof Predicate || argument.isPredicate();
    }

    @Override
    public boolean isWindowFunction() {
        return argument.isWindowFunction();
    }
}
