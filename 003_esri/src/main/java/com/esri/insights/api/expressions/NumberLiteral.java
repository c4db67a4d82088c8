/*
 * Wraps a BigDecimal constant and fixes its field type once, at construction: INT when the value
 * fits an int exactly, DOUBLE otherwise.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.FieldType;

import java.math.BigDecimal;

public class NumberLiteral extends Literal<BigDecimal> {
	private final FieldType type;

	public NumberLiteral(final BigDecimal value) {
		super(value);
		type = determineType(value);
	}

	private static FieldType determineType(final BigDecimal number) {
		FieldType theType = FieldType.INT;
		try {
			// intValueExact throws for a nonzero fraction or a value outside int range. For
			// example, 7.0 stays INT, while 7.5 and 3000000000 become DOUBLE.
			number.intValueExact();
		} catch (final ArithmeticException e) {
			theType = FieldType.DOUBLE;
		}
		return theType;
	}

	@Override
	public void accept(final ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public FieldType getFieldType() {
		return type;
	}

	@Override
	public String asText() {
		return getValue().toString();
	}
}
