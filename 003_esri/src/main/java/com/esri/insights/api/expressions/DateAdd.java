/*
 * Represents adding a number of date units to a date or timestamp value. The constructor rejects a
 * datetime that is not a date type or is TIME, and it rejects a non-numeric amount. getFieldType
 * derives the result type from the unit. withDateTimeType may set an override after construction;
 * it writes the only mutable field.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class DateAdd extends BaseFunction {
    private final Expression datetime;
    private final Expression number;
    private final DateUnit unit;
    private FieldType datetimeType;

    public DateAdd(Expression datetimeExpr, Expression numberExpr, DateUnit unit) {
        super(datetimeExpr, numberExpr);
        this.datetime = datetimeExpr;
        this.number = numberExpr;
        this.unit = unit;
        boolean valid = datetimeExpr.getFieldType().isDateType()
                && datetimeExpr.getFieldType() != FieldType.TIME
                && numberExpr.getFieldType().isNumeric();
        if (!valid) {
            throw CalculationException.invalidFunction(this);
        }
    }

    public DateUnit getUnit() {
        return unit;
    }

    public Expression getDatetime() {
        return datetime;
    }

    public Expression getNumber() {
        return number;
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.extended().visit(this);
    }    @Override
    public FieldType getFieldType() {
        // Hour, minute and second units always produce a TIMESTAMP, so adding 3 hours to a DATE
        // gains a time part. Day, month and year keep the override if one is set, and otherwise
        // the input's type, so a DATE plus 3 days stays a DATE.
        if (unit == DateUnit.H || unit == DateUnit.MM || unit == DateUnit.SS) {
            return FieldType.TIMESTAMP;
        } else {
            return datetimeType != null ? datetimeType : datetime.getFieldType();
        }
    }

    @Override
    public boolean isWindowFunction() {
        return datetime.isWindowFunction() || number.isWindowFunction();
    }

    public void withDateTimeType(FieldType datetimeType) {
        this.datetimeType = datetimeType;
    }
}
