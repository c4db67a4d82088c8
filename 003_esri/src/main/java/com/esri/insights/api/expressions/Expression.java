/*
 * Common contract of every expression node: visitor dispatch, child access, a result type and a
 * window-function flag.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.FieldType;

import java.util.List;

public interface Expression {
    void accept(ExpressionVisitor visitor);

    List<Expression> getChildren();

    FieldType getFieldType();

    boolean isWindowFunction();

    default String asText() {
        throw new UnsupportedOperationException("todo");
    }

    default boolean isPredicate() {
        // By default a node is a predicate exactly when it implements the nested marker interface;
        // If overrides this to follow its THEN branch.
        return this instanceof Predicate;
    }

    interface Predicate extends Expression {
        @Override
        default FieldType getFieldType() {
            // Predicates are typed as INT unless an implementation overrides this.
            return FieldType.INT;
        }
    }
}
