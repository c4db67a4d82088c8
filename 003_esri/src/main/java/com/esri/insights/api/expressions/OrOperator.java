/*
 * Operator form of or, written "or" between its operands. Its constructor rejects any
 * non-predicate child.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;

import java.util.List;

public class OrOperator extends Or implements Operator {
	public OrOperator(final List<Expression> children) {
		super(children);
		if (!isValid(this)) {
			throw CalculationException.invalidOperator(this);
		}
	}

	@Override
	public String getSymbol() {
		return "or";
	}
}
