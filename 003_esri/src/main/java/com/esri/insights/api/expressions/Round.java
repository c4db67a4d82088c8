/*
 * Builds a rounding node with an optional digit count. The number must be numeric, and the digit
 * count, when given, must be integer.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class Round extends BinaryFunction {
	private final Expression numDigits;

	public Round(final Expression parameter1) {
		// The one-argument form passes null as numDigits, and that null is also forwarded to the
		// BinaryFunction base.
		this(parameter1, null);
	}

	public Round(final Expression number, final Expression numDigits) {
		super(number, numDigits);
		this.numDigits = numDigits;
		if (!number.getFieldType().isNumeric()) {
			throw CalculationException.invalidFunction(this);
		}
		// A null digit count skips this check.
		if ((numDigits != null) && !numDigits.getFieldType().isInteger()) {
			throw CalculationException.invalidFunction(this);
		}
	}

	@Override
	public void accept(final ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public FieldType getFieldType() {
		// Example: round(x) is typed INT, and round(x, 2) is typed DOUBLE.
		return (numDigits != null) ? FieldType.DOUBLE : FieldType.INT;
	}
}
