/*
 * Groups small numeric expression nodes as nested classes of one interface, which makes them
 * implicitly public and static. Each function node hands its arguments to the UnaryFunction or
 * BinaryFunction base without any type check, then reports a fixed result type. The two literal
 * classes wrap boxed constants, and their field type is fixed by class rather than by value.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.FieldType;

public interface Numbers {

	/**
	 * Typed INT whatever the argument's type, since the constructor accepts any expression.
	 */
	class Sign extends UnaryFunction {

		public Sign(final Expression expression) {
			super(expression);
		}

		@Override
		public void accept(ExpressionVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public FieldType getFieldType() {
			return FieldType.INT;
		}
	}

	/**
	 * The hyperbolic nodes CosH, SinH and TanH below share one shape: no argument check and a
	 * DOUBLE result.
	 */
	class CosH extends UnaryFunction {
		public CosH(final Expression expression) {
			super(expression);
		}

		@Override
		public void accept(ExpressionVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public FieldType getFieldType() {
			return FieldType.DOUBLE;
		}
	}

	class SinH extends UnaryFunction {
		public SinH(final Expression expression) {
			super(expression);
		}

		@Override
		public void accept(ExpressionVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public FieldType getFieldType() {
			return FieldType.DOUBLE;
		}
	}

	class TanH extends UnaryFunction {
		public TanH(final Expression parameter) {
			super(parameter);
		}

		@Override
		public void accept(ExpressionVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public FieldType getFieldType() {
			return FieldType.DOUBLE;
		}
	}

	/**
	 * Typed DOUBLE even when both arguments are integers.
	 */
	class Truncate extends BinaryFunction {

		public Truncate(final Expression parameter1, final Expression parameter2) {
			super(parameter1, parameter2);
		}

		@Override
		public void accept(ExpressionVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public FieldType getFieldType() {
			return FieldType.DOUBLE;
		}
	}

	/**
	 * Typed INT regardless of its operands, so a DOUBLE operand still yields an INT-typed node.
	 */
	class Mod extends BinaryFunction {
		public Mod(final Expression parameter1, final Expression parameter2) {
			super(parameter1, parameter2);
		}

		@Override
		public void accept(final ExpressionVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public FieldType getFieldType() {
			return FieldType.INT;
		}
	}

	/**
	 * Typed INT by class. Its text comes from the toString override below.
	 */
	class IntegerLiteral extends Literal<Integer> {

		public IntegerLiteral(final Integer value) {
			super(value);
		}

		@Override
		public void accept(final ExpressionVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public FieldType getFieldType() {
			return FieldType.INT;
		}

		@Override
		public String toString() {
			// String.valueOf on the boxed value gives "null" instead of throwing when the wrapped
			// Integer is null.
			return String.valueOf(getValue());
		}
	}

	/**
	 * A long constant is reported as DOUBLE, not INT.
	 */
	class LongLiteral extends Literal<Long> {

		public LongLiteral(final Long value) {
			super(value);
		}

		@Override
		public void accept(final ExpressionVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public FieldType getFieldType() {
			return FieldType.DOUBLE;
		}
	}
}
