/*
 * Models taking part of a value between from and an optional to, typed STRING. Unlike the function
 * classes, it implements Expression directly and checks no argument types.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.FieldType;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class Substring implements Expression {
    private final Expression value;
    private final Expression from;
    private final Expression to;

    public Substring(Expression value, Expression from, Expression to) {
        this.value = value;
        this.from = from;
        this.to = to;
    }

    public Substring(Expression value, Expression start) {
        // The two-argument form leaves to as null, so getTo can return null and callers must check
        // for it.
        this(value, start, null);
    }

    public Expression getValue() {
        return value;
    }

    public Expression getFrom() {
        return from;
    }

    public Expression getTo() {
        return to;
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public List<Expression> getChildren() {
        // Children hold two or three entries. Substring(v, 1) yields [v, 1], not a list with a
        // trailing null.
        ArrayList<Expression> expressions = Lists.newArrayList(value, from);
        if (to != null) {
            expressions.add(to);
        }
        return expressions;
    }

    @Override
    public FieldType getFieldType() {
        return FieldType.STRING;
    }

    @Override
    public boolean isWindowFunction() {
        // value and from are used without a null check; only to is guarded.
        boolean result = value.isWindowFunction() || from.isWindowFunction();
        if (to != null) {
            result = result || to.isWindowFunction();
        }
        return result;
    }
}
