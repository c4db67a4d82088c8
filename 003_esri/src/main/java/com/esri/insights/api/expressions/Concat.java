/*
 * Builds a string concatenation node over two expressions. Construction throws unless at least one
 * side is text, so a number joined to a text field passes. The result is always STRING.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

public class Concat extends BinaryFunction {
  public Concat(Expression left, Expression right) {
    super(left, right);
    if (!(left.getFieldType().isText() || right.getFieldType().isText())) {
      throw CalculationException.invalidFunction(this);
    }
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public FieldType getFieldType() {
    return FieldType.STRING;
  }
}
