/*
 * Builds a TIME value from hour and minute plus optional second and ampm expressions. No argument
 * types are checked, and dispatch goes through the visitor's extended() view.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.FieldType;

import javax.annotation.Nullable;

public class Time extends BaseFunction {
    private final Expression hour;
    private final Expression minute;
    private final Expression second;
    private final Expression ampm;

    public Time(Expression hour, Expression minute, @Nullable Expression second, @Nullable Expression ampm) {
        // Null optional arguments are handed to the base constructor as they are.
        super(hour, minute, second, ampm);
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.ampm = ampm;
    }

    public Expression getHour() {
        return hour;
    }

    public Expression getMinute() {
        return minute;
    }

    public Expression getSecond() {
        return second;
    }

    public Expression getAmpm() {
        return ampm;
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.extended().visit(this);
    }

    @Override
    public FieldType getFieldType() {
        return FieldType.TIME;
    }

    @Override
    public boolean isWindowFunction() {
        // hour and minute are used without a null check. Each optional part counts only when
        // present, so Time(h, m, null, null) depends on h and m alone.
        boolean result = hour.isWindowFunction() || minute.isWindowFunction();
        if (second != null) {
            result = result || second.isWindowFunction();
        }
        if (ampm != null) {
            result = result || ampm.isWindowFunction();
        }
        return result;
    }
}
