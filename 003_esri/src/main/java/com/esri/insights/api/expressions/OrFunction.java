/*
 * Function form of or, named "or". Its constructor rejects any non-predicate child through the
 * inherited check.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;

import java.util.List;

public class OrFunction extends Or implements Function {

	public OrFunction(final List<Expression> children) {
		super(children);
		if (!isValid(this)) {
			throw CalculationException.invalidFunction(this);
		}
	}

	@Override
	public String getName() {
		return "or";
	}
}
