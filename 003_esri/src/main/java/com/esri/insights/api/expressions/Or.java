/*
 * Abstract base for a disjunction over child expressions. The list is copied on construction and
 * again on each getChildren call, so callers cannot alter the stored list.
 */
package com.esri.insights.api.expressions;

import com.google.common.collect.Lists;

import java.util.List;

public abstract class Or implements Expression.Predicate {

    protected final List<Expression> children;

    public Or(List<Expression> children) {
        this.children = Lists.newArrayList(children);
    }

    /**
     * Subclasses can call this to confirm that every child is a predicate. An empty child list
     * passes.
     */
    protected static boolean isValid(Or orExpr) {
        for (Expression child : orExpr.getChildren()) {
            if (!child.isPredicate()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public List<Expression> getChildren() {
        return Lists.newArrayList(children);
    }

    @Override
    public boolean isWindowFunction() {
        // This is true once any child contains a window function, and false for an empty list.
        return children.stream().anyMatch(Expression::isWindowFunction);
    }
}
