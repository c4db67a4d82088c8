/*
 * Models adding a numeric amount in a DateUnit to a date-typed expression. Construction requires a
 * date-type first argument and a numeric second argument. The result type follows the first
 * argument: TIME gives TIME, and any other date type gives TIMESTAMP.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class TimeAdd extends BaseFunction {
    private final Expression datetime;
    private final Expression number;
    private final DateUnit unit;

    public TimeAdd(Expression datetimeExpr, Expression numberExpr, DateUnit unit) {
        // Only the two expressions reach the base constructor. The unit is stored separately and
        // is not null-checked.
        super(datetimeExpr, numberExpr);
        this.datetime = datetimeExpr;
        this.number = numberExpr;
        this.unit = unit;

        if (!datetimeExpr.getFieldType().isDateType() || !numberExpr.getFieldType().isNumeric()) {
            throw CalculationException.invalidFunction(this);
        }
    }

    public Expression getDatetime() {
        return datetime;
    }

    public Expression getNumber() {
        return number;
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
        // If the TimeAdd Expression is adding a number to a Time,
        // the result will be a Time
        if (datetime.getFieldType() == FieldType.TIME) {
            return FieldType.TIME;
        }
        // else we are returning the FieldType as a TIMESTAMP
        return FieldType.TIMESTAMP;
    }

    @Override
    public boolean isWindowFunction() {
        // The unit plays no part in window status; only the two expressions count.
        return datetime.isWindowFunction() || number.isWindowFunction();
    }
}
