/*
 * Cosine node over one argument. Construction throws unless the argument is numeric, and the
 * result type is always DOUBLE whatever numeric type goes in.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class Cos extends UnaryFunction {
  public Cos(Expression expression) {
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
