/*
 * Models the difference between two date-typed expressions in a DateUnit, typed INT. Construction
 * applies two checks in order: both operands must be date types, and then TIME may only be paired
 * with TIME.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class TimeDif extends BaseFunction {
    private final Expression start;
    private final Expression end;
    private final DateUnit unit;

    public TimeDif(Expression startExpression, Expression endExpression, DateUnit unit) {
        super(startExpression, endExpression);
        this.start = startExpression;
        this.end = endExpression;
        this.unit = unit;

        // For example, TIME with TIMESTAMP passes the first check and fails the second, which
        // throws its own message. A numeric operand fails the first check with the generic
        // invalidFunction error.
        if (!startExpression.getFieldType().isDateType() || !endExpression.getFieldType().isDateType()) {
            throw CalculationException.invalidFunction(this);
        } else if ((startExpression.getFieldType() == FieldType.TIME && endExpression.getFieldType() != FieldType.TIME) ||
                (startExpression.getFieldType() != FieldType.TIME && endExpression.getFieldType() == FieldType.TIME)) {
            throw new CalculationException("TimeDif() - if a time format is used, both operands must be in time format");
        }
    }

    public Expression getStartExpression() {
        return start;
    }

    public Expression getEndExpression() {
        return end;
    }

    public DateUnit getUnit() {
        return unit;
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.extended().visit(this);
    }

    @Override
    public FieldType getFieldType() {
        // The result is INT whatever the unit or the operand types.
        return FieldType.INT;
    }

    @Override
    public boolean isWindowFunction() {
        return start.isWindowFunction() || end.isWindowFunction();
    }
}
