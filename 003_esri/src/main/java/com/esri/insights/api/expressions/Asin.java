/*
 * Unary function node that requires a numeric argument and always reports DOUBLE as its result
 * type.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class Asin extends UnaryFunction {

  public Asin(Expression argument) {
    super(argument);
    // The check runs after super so the exception can describe the built node.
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
    return FieldType.DOUBLE;
  }
}
