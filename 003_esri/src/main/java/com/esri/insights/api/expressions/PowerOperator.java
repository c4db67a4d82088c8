/*
 * Operator form of power, written a ^ b by Operator's default asText. Invalid operands are
 * reported as an invalid operator.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;

public class PowerOperator extends Power implements Operator {
	public PowerOperator(final Expression number, final Expression exponent) {
		super(number, exponent);
		if (!isValid(this)) {
			throw CalculationException.invalidOperator(this);
		}
	}

	@Override
	public String getSymbol() {
		return "^";
	}
}
