/*
 * Ceiling node over one numeric expression, always typed INT and dispatched to a visitor's
 * matching overload.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class Ceiling extends UnaryFunction {

  public Ceiling(Expression expression) {
    super(expression);
    // Throws for non-numeric input, so every constructed Ceiling wraps a numeric expression.
    if (!expression.getFieldType().isNumeric()) {
      throw CalculationException.invalidFunction(this);
    }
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
