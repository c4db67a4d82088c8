/*
 * Builds a two-argument logarithm node from a value and a base. Construction fails unless both
 * arguments are numeric, and the result is always typed DOUBLE.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class Log extends BinaryFunction {
	public Log(final Expression expression, final Expression base) {
		super(expression, base);
		// A single failed test covers either argument, so the thrown error does not say which one
		// was non-numeric.
		if (!(expression.getFieldType().isNumeric() && base.getFieldType().isNumeric())) {
			throw CalculationException.invalidFunction(this);
		}
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public FieldType getFieldType() {
		return FieldType.DOUBLE;
	}
}
