/*
 * Floor node over one argument. Construction throws unless the argument is numeric, and the result
 * is always INT, so a DOUBLE input yields INT.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class Floor extends UnaryFunction {
  public Floor(Expression expression) {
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
    return FieldType.INT;
  }
}
