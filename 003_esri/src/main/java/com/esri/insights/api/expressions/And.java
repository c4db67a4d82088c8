/*
 * Base for conjunctions of predicate expressions; it holds the terms in order and is a window
 * function if any term is.
 */
package com.esri.insights.api.expressions;

import com.google.common.collect.Lists;

import java.util.List;

public abstract class And implements Expression.Predicate {
    protected final List<Expression> children;

    protected And(List<Expression> terms) {
        // Copies the terms so later changes to the caller's list do not affect this node.
        this.children = Lists.newArrayList(terms);
    }

    /**
     * True when every child is a predicate; an empty term list gives true.
     */
    protected static boolean isValid(And and) {
        for (Expression child : and.getChildren()) {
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
        return children.stream().anyMatch(Expression::isWindowFunction);
    }
}
