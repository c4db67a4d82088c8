/*
 * Converts a filter condition tree into an expression predicate over the fields in fieldMap.
 * Compound conditions recurse into each child and combine the results with And or Or. Attribute
 * conditions look up their field to build a column reference. Each value is then turned into a
 * literal shaped by that column's type, and the operator and values choose the predicate. Several
 * values under EQ or NEQ become an IN test, an all-null or all-blank value becomes a comparison
 * with a null or empty string literal, and anything else is a single comparison. The trimSpaces
 * flag is passed down every level of the recursion.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.expressions.AndOperator;
import com.esri.insights.api.expressions.Dates;
import com.esri.insights.api.expressions.Equals;
import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.FieldReference;
import com.esri.insights.api.expressions.GreaterThan;
import com.esri.insights.api.expressions.GreaterThanOrEquals;
import com.esri.insights.api.expressions.LessThan;
import com.esri.insights.api.expressions.LessThanOrEquals;
import com.esri.insights.api.expressions.NotEquals;
import com.esri.insights.api.expressions.Null;
import com.esri.insights.api.expressions.NumberLiteral;
import com.esri.insights.api.expressions.Numbers;
import com.esri.insights.api.expressions.OrOperator;
import com.esri.insights.api.expressions.Predicates;
import com.esri.insights.api.expressions.StringLiteral;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Utility class to turn a set of conditions into a expression
 */
public final class Conditions {
    private Conditions() {
        //prevent creating instances
    }

    /**
     * Turns a condition into expression
     *
     * @param condition the condition to turn into expression
     * @param fieldMap  the fields that need to be taken in consideration
     * @return the {@link Expression.Predicate} modeling the filtering condition over a table with the passed {@code fields}
     */
    public static Expression.Predicate asPredicate(
            FilterParams.Condition condition,
            Map<String, ? extends Field> fieldMap
    ) {
        // Defaults trimSpaces to true, so a value made only of whitespace counts as the empty
        // string when the predicate is chosen.
        return asPredicate(condition, fieldMap, true);
    }


    public static Expression.Predicate asPredicate(
            FilterParams.Condition condition,
            Map<String, ? extends Field> fieldMap,
            boolean trimSpaces
    ) {
        // Any condition that is neither an Attribute nor a Compound, null included, leaves this
        // null, and the method returns null.
        Expression.Predicate predicate = null;
        if (condition instanceof FilterParams.Attribute) {
            predicate = attributeAsPredicate((FilterParams.Attribute) condition, fieldMap, trimSpaces);
        } else if (condition instanceof FilterParams.Compound) {
            predicate = compoundAsPredicate((FilterParams.Compound) condition, fieldMap, trimSpaces);
        }
        return predicate;
    }

    private static Expression.Predicate compoundAsPredicate(
            FilterParams.Compound condition,
            Map<String, ? extends Field> fieldMap,
            boolean trimSpaces
    ) {
        // AND gives an AndOperator and every other operator value gives an OrOperator. Nested
        // compounds therefore become nested And/Or terms, and a null result from a child is kept
        // in the list as it is.
        FilterParams.Compound.Operator operator = condition.getOperator();
        // Children get the same trimSpaces as the outer call, so nested attributes follow it.
        List<Expression> terms = condition.getFilters().stream()
                .map(child -> asPredicate(child, fieldMap, trimSpaces))
                .collect(Collectors.toList());
        if (operator.equals(FilterParams.Compound.Operator.AND)) {
            return new AndOperator(terms);
        } else {
            return new OrOperator(terms);
        }
    }

    private static Expression.Predicate attributeAsPredicate(
            FilterParams.Attribute condition,
            Map<String, ? extends Field> fieldMap,
            boolean trimSpaces
    ) {
        FilterParams.Attribute.Operator operator = condition.getOperator();
        // The condition's field name must be a key of fieldMap. The field found supplies the
        // column's name and type, and that type later decides how asLiteral converts each value.
        Field field = fieldMap.get(condition.getField());
        Expression column = new FieldReference(field.getName(), field.getType());
        List<Expression> terms = condition.getValues().stream()
                .map(o -> asLiteral(o, column))
                .collect(Collectors.toList());

        // Runs before terms.get(0), so a multi-value list under an ordering operator is rejected
        // rather than reduced to its first value. The values list must not be empty, because
        // get(0) is always read.
        checkOprTypeValue(operator, terms);
        Expression firstTerm = terms.get(0);
        Expression.Predicate predicate = null;
        // Branch order matters: several values under EQ or NEQ always go to the IN test, even when
        // all of them are null or blank. The null and blank branches below are therefore reached
        // with a single value.
        if (terms.size() > 1 && (operator.equals(FilterParams.Attribute.Operator.EQ) || operator.equals(FilterParams.Attribute.Operator.NEQ))) {
            predicate = getPredicate(condition, operator, column, terms, trimSpaces);

        } else if (condition.getValues().stream().allMatch(Conditions::isNull)
                && (operator.equals(FilterParams.Attribute.Operator.EQ) || operator.equals(FilterParams.Attribute.Operator.NEQ))) {

            // A null value is compared through a StringLiteral holding null, not the Null
            // expression that asLiteral would give. For example, EQ with [null] yields
            // Equals(column, StringLiteral(null)).
            predicate = operator.equals(FilterParams.Attribute.Operator.EQ) ?
                    new Equals(column, new StringLiteral(null)) : new NotEquals(column, new StringLiteral(null));

        } else if (condition.getValues().stream().allMatch(c -> isEmpty(c, trimSpaces))
                && (operator.equals(FilterParams.Attribute.Operator.EQ) || operator.equals(FilterParams.Attribute.Operator.NEQ))) {

            // String.valueOf turns null into the text null, so a null never counts as empty here.
            // Example: ["  "] with trimSpaces true becomes Equals(column, StringLiteral("")). With
            // trimSpaces false the value is not empty and falls through to Equals against the
            // literal "  ".
            predicate = operator.equals(FilterParams.Attribute.Operator.EQ) ? new Equals(column, new StringLiteral("")) :
                    new NotEquals(column, new StringLiteral(""));

        } else if (operator.equals(FilterParams.Attribute.Operator.EQ)) {
            // Exactly one value remains here, because multi-value lists were handled above or
            // rejected by checkOprTypeValue, so each comparison uses firstTerm.
            predicate = new Equals(column, firstTerm);
        } else if (operator.equals(FilterParams.Attribute.Operator.NEQ)) {
            predicate = new NotEquals(column, firstTerm);
        } else if (operator.equals(FilterParams.Attribute.Operator.LTE)) {
            predicate = new LessThanOrEquals(column, firstTerm);
        } else if (operator.equals(FilterParams.Attribute.Operator.LT)) {
            predicate = new LessThan(column, firstTerm);
        } else if (operator.equals(FilterParams.Attribute.Operator.GT)) {
            predicate = new GreaterThan(column, firstTerm);
        } else if (operator.equals(FilterParams.Attribute.Operator.GTE)) {
            predicate = new GreaterThanOrEquals(column, firstTerm);
        }
        // Stays null for any operator other than the six handled above.
        return predicate;
    }

    /**
     * Allows more than one value only for EQ and NEQ. For example, LT with values [1, 2] throws
     * the exception built from the name LT, while a single value passes for every operator.
     */
    private static void checkOprTypeValue(FilterParams.Attribute.Operator operator, List<Expression> terms) {
        if (terms.size() > 1 && (!operator.equals(FilterParams.Attribute.Operator.EQ)
                && !operator.equals(FilterParams.Attribute.Operator.NEQ))) {
            throw CalculationException.invalidOperatorTypeValues(operator.name());
        }
    }

    /**
     * Builds an IN over the column and the literals of every value. EQ returns it as it is and NEQ
     * wraps it in Not, so [1, 2] under NEQ means the column is neither 1 nor 2.
     */
    private static Expression.Predicate getPredicate(FilterParams.Attribute condition, FilterParams.Attribute.Operator operator,
                                                     Expression column, List<Expression> terms, boolean trimSpaces) {
        Expression.Predicate predicate;
        if (condition.getValues().stream().noneMatch(c -> isEmpty(c, trimSpaces) && isNull(c))) {
            Predicates.In in = new Predicates.In(column, terms);
            predicate = operator.equals(FilterParams.Attribute.Operator.EQ) ? in : new Predicates.Not(in);

        } else {
            terms = condition.getValues().stream()
                    .map(o -> asLiteral(o, column))
                    .collect(Collectors.toList());
            Predicates.In in = new Predicates.In(column, terms);
            if (operator.equals(FilterParams.Attribute.Operator.EQ)) {
                predicate = in;
            } else {
                predicate = new Predicates.Not(in);
            }
        }
        return predicate;
    }

    /**
     * Values are tested through their String.valueOf text, so numbers are never empty and null
     * gives the non-empty text null.
     */
    private static boolean isEmpty(Object value, boolean removeSpaces) {
        return removeSpaces ? String.valueOf(value).trim().isEmpty() : String.valueOf(value).isEmpty();
    }

    private static boolean isNull(Object value) {
        return value == null;
    }

    /**
     * Integer and Long values on TIME, DATE or TIMESTAMP columns are passed to the java.sql
     * constructors as milliseconds since the epoch. On other columns they become integer or long
     * literals. Strings become string literals, and any other type, null included, becomes Null.
     */
    private static Expression asLiteral(Object value, Expression leftOperand) {
        Expression result;
        if (value instanceof Integer) {
            if (leftOperand.getFieldType() == FieldType.TIME) {
                result = new Dates.TimeLiteral(new Time((Integer) value));
            } else if (leftOperand.getFieldType() == FieldType.DATE) {
                result = new Dates.DateLiteral(new Date((Integer) value));
            } else if (leftOperand.getFieldType() == FieldType.TIMESTAMP) {
                result = new Dates.TimestampLiteral(new Timestamp((Integer) value));
            } else {
                result = new Numbers.IntegerLiteral((Integer) value);
            }
        } else if (value instanceof Long) {
            if (leftOperand.getFieldType() == FieldType.TIME) {
                result = new Dates.TimeLiteral(new Time((Long) value));
            } else if (leftOperand.getFieldType() == FieldType.DATE) {
                result = new Dates.DateLiteral(new Date((Long) value));
            } else if (leftOperand.getFieldType() == FieldType.TIMESTAMP) {
                result = new Dates.TimestampLiteral(new Timestamp((Long) value));
            } else {
                result = new Numbers.LongLiteral((Long) value);
            }
        } else if (value instanceof String) {
            result = new StringLiteral((String) value);
        } else if (value instanceof Double) {
            // Going through the decimal text keeps the value as written: 0.1 becomes BigDecimal
            // 0.1 instead of the long binary expansion that new BigDecimal(double) would produce.
            result = new NumberLiteral(new BigDecimal(String.valueOf(value)));
        } else {
            result = new Null();
        }
        return result;
    }
}
