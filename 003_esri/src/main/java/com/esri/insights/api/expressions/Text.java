package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

/**
 * An unary function expression that represents the cast of a field of any type to a string field.
 *
 * For example: B=TEXT(A)
 */
public class Text extends UnaryFunction {
  /**
   * Every field type except GEOMETRY can be converted. The result is always STRING.
   */
  public Text(Expression parameter) {
    super(parameter);

    if (parameter.getFieldType() == FieldType.GEOMETRY) {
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
