/*
 * Two-argument null-if node. Its arguments are not type-checked at construction.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.FieldType;

public class NullIf extends BinaryFunction {

	public NullIf(final Expression firstArg, final Expression secondArg) {
		super(firstArg, secondArg);
	}

	@Override
	public void accept(final ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public FieldType getFieldType() {
		// The result type follows the first argument alone, so the second argument's type never
		// affects it.
		return firstArg.getFieldType();
	}
}
