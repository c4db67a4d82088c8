/*
 * Unary function node that requires a numeric argument and reports the argument's own field type
 * as its result.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class Abs extends UnaryFunction {

  public Abs(Expression argument) {
    super(argument);
    // The check runs after super so the exception can describe the fully built node.
    if (!argument.getFieldType().isNumeric()) {
      throw CalculationException.invalidFunction(this);
    }
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public FieldType getFieldType() {
    return getArgument().getFieldType();
  }
}
