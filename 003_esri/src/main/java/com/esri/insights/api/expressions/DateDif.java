/*
 * Represents the difference between two date values in a given unit, always typed INT. Both
 * arguments must be date types and neither may be TIME, and only an extended visitor can visit it.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class DateDif extends BaseFunction {
    private final Expression start;
    private final Expression end;
    private final DateUnit unit;

    public DateDif(Expression startExpression, Expression endExpression, DateUnit unit) {
        super(startExpression, endExpression);
        this.start = startExpression;
        this.end = endExpression;
        this.unit = unit;
        boolean valid = startExpression.getFieldType().isDateType() && endExpression.getFieldType().isDateType();
        // The TIME test runs only after both arguments are known to be date types, so a TIME
        // argument gets its own message while a non-date argument gets the generic
        // invalid-function error.
        if (valid) {
            if (startExpression.getFieldType() == FieldType.TIME || endExpression.getFieldType() == FieldType.TIME) {
                throw new CalculationException("DATEDIF() does not accept Time-only date/time values");
            }
        } else {
            throw CalculationException.invalidFunction(this);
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
        return FieldType.INT;
    }

    @Override
    public boolean isWindowFunction() {
        return start.isWindowFunction() || end.isWindowFunction();
    }
}
