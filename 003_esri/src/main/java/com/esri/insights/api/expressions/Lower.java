/*
 * Builds a lowercase node for a text expression. A non-text argument is rejected at construction,
 * and the result is always typed STRING.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class Lower extends UnaryFunction {
	public Lower(Expression expression) {
		super(expression);
		if (!expression.getFieldType().isText()) {
			throw CalculationException.invalidFunction(this);
		}
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public FieldType getFieldType() {
		return FieldType.STRING;
	}
}
