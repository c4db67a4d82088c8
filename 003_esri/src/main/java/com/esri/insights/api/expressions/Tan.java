package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

/**
 * An unary function expression that represents the trigonometric tangent of a numeric field.
 *
 * The computation of this expression returns the tangent of the input values.
 */
public class Tan extends UnaryFunction {

  /**
   * Non-numeric input is rejected at construction. The tangent is always typed DOUBLE, including
   * for integer input.
   */
  public Tan(Expression expression) {
    super(expression);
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
    return FieldType.DOUBLE;
  }
}
