/*
 * Builds a base-ten logarithm node. A non-numeric argument is rejected at construction, and the
 * result is always typed DOUBLE, even for an integer input.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class Log10 extends UnaryFunction {

	public Log10(final Expression expression) {
		super(expression);
		if (!expression.getFieldType().isNumeric()) {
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
