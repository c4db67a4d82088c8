/*
 * Coerces parsed calculated-field expressions into the types an operator or function needs, by
 * wrapping them in conversion nodes (Value, Text, Round, Cast, If, Condition) chosen from the
 * argument's field type. toText, toIntRound, toInt and toCondition return a null argument
 * unchanged, while toAnyNumber and toNumeric read its field type directly. plusOperator chooses
 * between numeric addition and text concatenation, and throwIfAggregateArgument rejects aggregate
 * nodes as aggregate arguments.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;

import javax.annotation.Nullable;

interface CalcFieldHelpers {

	/**
	 * Throws if the expression exp is the type of expression that is not allowed as an argument to an aggregate
	 * function. This is used to prevent nested aggregate expressions as arguments.
	 *
	 * @param exp
	 *            The expression to check.
	 * @param source
	 *            the source for the user message.
	 */
	static void throwIfAggregateArgument(Expression exp, String source) {

		// instanceof is false for null, so a null exp passes without error.
		boolean doError = exp instanceof Stdev || exp instanceof Avg || exp instanceof Max;
		doError = doError || exp instanceof Min || exp instanceof Sum;
		if (doError) {
			throw Errors.INVALID_PARAMETER.exception("Invalid argument for aggregate function (neseted aggregate function): " + source);
		}
	}

	static Expression toText(@Nullable Expression arg) {
		if (arg == null) {
			return arg;
		}
		// Only numeric and date values get a Text wrapper; text and other types are returned as
		// they are.
		if (!arg.getFieldType().isNumeric() && !arg.getFieldType().isDateType()) {
			return arg;
		}
		return new Text(arg);
	}

	static Expression toIntRound(Expression arg) {
		if (arg == null) {
			return arg;
		}
		Expression result = arg;
		// Text is wrapped in Value first, so the floating-point check below tests the Value node's
		// type rather than the text's.
		if (result.getFieldType().isText()) {
			result = new Value(result);
		}
		if (result.getFieldType().isFloatingPoint()) {
			result = new Round(result);
		}
		return result;
	}

	static Expression toInt(Expression arg) {
		if (arg == null) {
			return arg;
		}
		Expression result = arg;
		if (result.getFieldType().isText()) {
			result = new Value(result);
		}
		// For example, 3.0 equals its INT cast 3 and yields 3, while 3.5 differs from 3 and yields
		// null.
		if (result.getFieldType().isFloatingPoint()) {
			// whole numbers become integers, anything else becomes null
			result = new If(new Equals(result, new Cast(Cast.CastDataType.INT, result)), new Cast(Cast.CastDataType.INT, result), null);
		}
		return result;
	}

	@Nullable
	static Expression toCondition(@Nullable Expression arg) {
		Expression result = arg;
		if (arg == null) {
			result = null;
		} else if (!arg.isPredicate() && (arg.getFieldType().isInteger() || arg.getFieldType().isText())) {
			result = new Condition(arg);
		}
		return result;
	}

	static Expression toAnyNumber(Expression arg) {
		if (arg.getFieldType().isText()) {
			return new Value(arg);
		}
		return arg;
	}

	static Expression toNumeric(Expression expression) {
		if (expression.getFieldType().isFloatingPoint()) {
			return expression;
		} else if (expression.getFieldType() == FieldType.STRING) {
			return new Value(expression);
		} else if (expression.getFieldType().isInteger()) {
			return new Cast(Cast.CastDataType.FLOAT, expression);
		} else {
			// Dates and any other non-numeric, non-text type end here.
			throw InsightsException.invalidParameters("Cannot convert field to numeric");
		}
	}

	static Expression plusOperator(Expression left, Expression right) {

		Expression addExpression = null;

		// If either side is text the sum becomes concatenation, with numeric or date operands
		// converted to text; for example, 1 + "a" becomes Concat(Text(1), "a").
		if (!left.getFieldType().isText() && !right.getFieldType().isText()) {
			addExpression = new Add(toAnyNumber(left), toAnyNumber(right));
		} else {
			addExpression = new Concat(toText(left), toText(right));
		}

		return addExpression;

	}
}
