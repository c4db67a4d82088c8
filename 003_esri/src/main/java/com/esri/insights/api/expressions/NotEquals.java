/*
 * Inequality comparison node. After construction it is checked by the inherited isValid, and it is
 * written with the symbol <> between its operands.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;

public class NotEquals extends ComparisonOperator {
	public NotEquals(final Expression leftOperand, final Expression rightOperand) {
		super(leftOperand, rightOperand);
		if (!isValid(this)) {
			throw CalculationException.invalidOperator(this);
		}
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String getSymbol() {
		return "<>";
	}
}
