/*
 * Function form of power, named "power". Its operands are validated by the inherited isValid, and
 * a failure is reported as an invalid function.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;

public class PowerFunction extends Power implements Function {

	public PowerFunction(final Expression number, final Expression exponent) {
		super(number, exponent);
		if (!isValid(this)) {
			throw CalculationException.invalidFunction(this);
		}
	}


	@Override
	public String getName() {
		return "power";
	}
}
