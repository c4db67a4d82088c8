/*
 * Builds a DATE() call from year, month and day plus optional hour, minute, second and AM/PM
 * parts. The constructor checks only argument types and fixes the result type. The static
 * checkConstantsInputs separately checks literal arguments for sign and range, and the constructor
 * never calls it, so a caller that wants both must call it too. Dispatch goes through the extended
 * visitor, so a plain ExpressionVisitor throws IllegalStateException on a Date.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class Date extends BaseFunction {
    private final Expression year;
    private final Expression month;
    private final Expression day;
    private final Expression hour;
    private final Expression minute;
    private final Expression second;
    private final Expression ampm;
    private final FieldType fieldType;

    public Date(Expression year, Expression month, Expression day, Expression hour, Expression minute, Expression second, Expression ampm) {
        super(year, month, day, hour, minute, second, ampm);
        // Each check is and-ed into one flag, so every field is assigned before the single throw.
        // Year, month and day must be present integers; the time parts may be null but must be
        // integers when given, and ampm must be text when given.
        boolean valid = true;
        this.year = year;
        valid &= year != null && year.getFieldType().isInteger();
        this.month = month;
        valid &= month != null && month.getFieldType().isInteger();
        this.day = day;
        valid &= day != null && day.getFieldType().isInteger();
        this.hour = hour;
        valid &= hour == null || hour.getFieldType().isInteger();
        this.minute = minute;
        valid &= minute == null || minute.getFieldType().isInteger();
        this.second = second;
        valid &= second == null || second.getFieldType().isInteger();
        this.ampm = ampm;
        valid &= ampm == null || ampm.getFieldType().isText();
        if (!valid) {
            throw CalculationException.invalidFunction(this);
        }
        // Only the hour decides the type: with an hour the result is a TIMESTAMP, and without one
        // it is a DATE, even if a minute or second was supplied.
        if (hour == null) {
            this.fieldType = FieldType.DATE;
        } else {
            this.fieldType = FieldType.TIMESTAMP;
        }
    }

    /**
     * Apart from the negation test, each check ignores non-literal arguments, so an expression
     * such as a field reference passes unchecked. A null part also passes, because it is neither a
     * Negation nor a Literal.
     */
    public static void checkConstantsInputs(Expression year, Expression month, Expression day, Expression hour,
                                            Expression minute, Expression second, Expression ampm) {
        checkYearValue(year);
        checkMonthValue(month);
        checkDayValue(day);
        checkHourValue(hour, ampm);
        checKMinuteOrSecondValue(minute);
        checKMinuteOrSecondValue(second);
        checkAMPMValue(ampm);
    }

    /**
     * Any Negation node is rejected outright, whatever it wraps, so even a negated zero fails.
     */
    private static void checkNegation(Expression expression) {
        if (expression instanceof Negation) {
            throw new CalculationException("DATE() inputs cannot be negative");
        }
    }

    /**
     * Parses the literal's text as a double and accepts it only as a whole number: "3" and "3.0"
     * give 3 and "3.5" fails. A value too large for int, such as 1e10, is clamped by the cast, no
     * longer equals the double and fails too. Text ending in d or D is refused first, because
     * Double.parseDouble would otherwise accept a suffix such as 5d.
     */
    private static int getIntValue(String value) {
        if (!value.endsWith("d") && !value.endsWith("D")) {
            double d = Double.parseDouble(value);
            int i = (int) d;
            if (i != d) {
                throw new NumberFormatException();
            }
            return i;
        } else {
            throw new NumberFormatException();
        }
    }

    private static void checkHourValue(Expression expression, Expression ampm) {
        checkNegation(expression);
        if (expression instanceof Literal) {
            try {
                int value = getIntValue(((Literal) expression).getValue().toString());
                // Because && binds tighter than ||, the range is 0 to 23 without an AM/PM part and
                // 1 to 12 with one, so hour 0 together with "am" is rejected.
                if (ampm == null && (value < 0 || value > 23) || ampm != null && (value < 1 || value > 12)) {
                    throw new CalculationException(String.format("DATE() hour value (%s) is out of range", value));
                }
            } catch (NumberFormatException e) {
                throw new CalculationException("DATE() hour must equal integer value");
            }
        }
    }

    private static void checKMinuteOrSecondValue(Expression expression) {
        checkNegation(expression);
        if (expression instanceof Literal) {
            try {
                int value = getIntValue(((Literal) expression).getValue().toString());
                // Minutes and seconds share this 0 to 59 check, so a value of 60 is refused.
                if (value < 0 || value > 59) {
                    throw new CalculationException(String.format("DATE() minute/second value (%s) is out of range", value));
                }
            } catch (NumberFormatException e) {
                throw new CalculationException("DATE()  minute/second must equal integer value");
            }
        }
    }

    private static void checkDayValue(Expression expression) {
        checkNegation(expression);
        if (expression instanceof Literal) {
            try {
                int value = getIntValue(((Literal) expression).getValue().toString());
                // The day range does not depend on the month, so day 31 with month 2 passes here.
                if (value < 1 || value > 31) {
                    throw new CalculationException(String.format("DATE() day value (%s) is out of range", value));
                }
            } catch (NumberFormatException e) {
                throw new CalculationException("DATE() day must equal integer value");
            }
        }
    }

    private static void checkMonthValue(Expression expression) {
        checkNegation(expression);
        if (expression instanceof Literal) {
            try {
                int value = getIntValue(((Literal) expression).getValue().toString());
                if (value < 1 || value > 12) {
                    throw new CalculationException(String.format("DATE() month value (%s) is out of range", value));
                }
            } catch (NumberFormatException e) {
                throw new CalculationException("DATE() month must equal integer value");
            }
        }
    }

    private static void checkYearValue(Expression expression) {
        checkNegation(expression);
        if (expression instanceof Literal) {
            try {
                int value = getIntValue(((Literal) expression).getValue().toString());
                // Years run from 0 to 9999 inclusive.
                if (value < 0 || value > 9999) {
                    throw new CalculationException(String.format("DATE() year value (%s) is out of range", value));
                }
            } catch (NumberFormatException e) {
                throw new CalculationException("DATE() year must equal integer value");
            }
        }
    }

    private static void checkAMPMValue(Expression expression) {
        if (expression instanceof StringLiteral) {
            // The text is trimmed and lower-cased before the comparison, so " PM " passes; other
            // expression kinds, including non-literal text, are not checked.
            String ampm = ((StringLiteral) expression).getValue().trim().toLowerCase();
            if (!"am".equals(ampm) && !"pm".equals(ampm)) {
                throw new CalculationException("DATE() has invalid [AM/PM] value");
            }
        }
    }

    @Override
    public void accept(ExpressionVisitor visitor) {
        visitor.extended().visit(this);
    }    @Override
    public FieldType getFieldType() {
        return fieldType;
    }


    public Expression getYear() {
        return year;
    }

    public Expression getMonth() {
        return month;
    }

    public Expression getDay() {
        return day;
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
    public boolean isWindowFunction() {
        // Year, month and day are dereferenced without null checks because the constructor rejects
        // a null for any of them; the optional parts are consulted only when present.
        boolean result = year.isWindowFunction() || month.isWindowFunction() || day.isWindowFunction();
        if(hour != null) {
            result = result || hour.isWindowFunction();
        }
        if(minute != null) {
            result = result || minute.isWindowFunction();
        }
        if(second != null) {
            result = result || second.isWindowFunction();
        }
        if(ampm != null) {
            result = result || ampm.isWindowFunction();
        }
        return result;
    }
}
