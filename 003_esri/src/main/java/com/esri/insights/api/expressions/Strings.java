package com.esri.insights.api.expressions;

import com.esri.insights.api.FieldType;

/**
 * Groups string functions whose results are integers. Each accept calls the visitor overload for
 * its own class, and getFieldType reports INT whatever the operand types.
 */
public interface Strings {
  class CharLength extends UnaryFunction {
    public CharLength(Expression expression) {
      super(expression);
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

  /**
   * Built from two operands, both passed unchanged to BinaryFunction. The result is typed INT.
   */
  class Position extends BinaryFunction {
    public Position(Expression parameter1, Expression parameter2) {
      super(parameter1, parameter2);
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
}
