/*
 * Represents a CASE WHEN node in an expression tree: a predicate, a THEN branch and an optional
 * ELSE branch, stored as given with no type checks. Visitors reach it through accept, and tree
 * walkers use getChildren, getFieldType, asText and isWindowFunction, each of which treats a null
 * ELSE as absent.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.FieldType;
import com.google.common.collect.Lists;

import java.util.List;

public class CaseWhen implements Expression {
    private final Expression predicate;
    private final Expression thenExpression;
    private final Expression elseExpression;

    public CaseWhen(Expression predicate, Expression thenExpression, Expression elseExpression) {
        this.predicate = predicate;
        this.thenExpression = thenExpression;
        this.elseExpression = elseExpression;
    }

    public Expression getPredicate() {
        return predicate;
    }

    public Expression getThenExpression() {
        return thenExpression;
    }

    public Expression getElseExpression() {
        return elseExpression;
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public List<Expression> getChildren() {
        if (elseExpression != null) {
            // The ELSE branch is included only when present, so callers see either two or three
            // children.
            return Lists.newArrayList(predicate, thenExpression, elseExpression);
        }
        return Lists.newArrayList(predicate, thenExpression);
    }

    @Override
    public FieldType getFieldType() {
        // The result type comes from the THEN branch alone; the ELSE branch's type is not
        // consulted.
        return thenExpression.getFieldType();
    }

    @Override
    public String asText() {
        // A missing ELSE is rendered as the word null, so a two-branch case reads like CASE WHEN a
        // > 1 THEN b ELSE null END.
        return String.format("CASE WHEN %s THEN %s ELSE %s END", predicate.asText(), thenExpression.asText(), elseExpression == null ? "null" : elseExpression.asText());
    }

    @Override
    public boolean isWindowFunction() {
        boolean result =  predicate.isWindowFunction() || thenExpression.isWindowFunction();
        if (elseExpression != null) {
            result = result || elseExpression.isWindowFunction();
        }
        return result;
    }
}
