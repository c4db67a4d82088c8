/*
 * Node that casts one wrapped expression to INT or FLOAT, reports the matching field type and
 * dispatches itself to a visitor.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.FieldType;

public class Cast extends UnaryFunction {

  public enum CastDataType {
    INT, FLOAT
  }

  private final CastDataType toDataType;

  public Cast(CastDataType toDataType, Expression parameter) {
    super(parameter);
    this.toDataType = toDataType;
  }

  public CastDataType getToDataType() {
    return toDataType;
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public FieldType getFieldType() {
    // FLOAT reports DOUBLE; INT reports INT.
    return toDataType.equals(CastDataType.FLOAT) ? FieldType.DOUBLE : FieldType.INT;
  }
}
