/*
 * Gives operator nodes a default text form built from their symbol and their children's text.
 */
package com.esri.insights.api.expressions;

import java.util.List;
import java.util.StringJoiner;

public interface Operator extends Expression {
	String getSymbol();

	@Override
	default String asText() {
		final List<Expression> children = getChildren();
		// One child gives prefix form, the symbol glued to the operand. Otherwise children a, b, c
		// with symbol or give "a or b or c", and no children gives an empty string.
		if (children.size() == 1) {
			return getSymbol() + children.get(0).asText();
		}
		final StringJoiner joiner = new StringJoiner(" " + getSymbol() + " ");
		for (Expression child : getChildren()) {
			joiner.add(child.asText());
		}
		return joiner.toString();
	}
}
