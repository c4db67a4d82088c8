package com.esri.insights.api.expressions;

import java.util.Collections;
import java.util.List;

/**
 * A leaf holding a constant value. Subclasses give the field type and the visitor call.
 */
public abstract class Literal<T> implements Expression {
    private final T value;

    protected Literal(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    @Override
    public List<Expression> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public boolean isWindowFunction() {
        return false;
    }

    @Override
    public String toString() {
        return "Literal{" +
                "value=" + value +
                '}';
    }
}
