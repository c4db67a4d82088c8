/*
 * Extracts a point's y coordinate. The argument must be typed exactly GEOMETRY, and the result is
 * DOUBLE.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class PointY extends UnaryFunction {
	public PointY(final Expression expression) {
		super(expression);
		if (expression.getFieldType() != FieldType.GEOMETRY) {
			throw CalculationException.invalidFunction(this);
		}
	}

	@Override
	public void accept(final ExpressionVisitor visitor) {
		// Dispatches through the visitor's extended() view rather than calling visit directly, so
		// it reaches that view's handler.
		visitor.extended().visit(this);
	}

	@Override
	public FieldType getFieldType() {
		return FieldType.DOUBLE;
	}


}
