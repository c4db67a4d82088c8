/*
 * Strict greater-than node with symbol ">". Its constructor throws an invalid-operator error when
 * the inherited isValid check rejects the operands.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;

public class GreaterThan extends ComparisonOperator {

  public GreaterThan(Expression leftOperand, Expression rightOperand) {
    super(leftOperand, rightOperand);
    if (!isValid(this)) {
      throw CalculationException.invalidOperator(this);
    }
  }

  @Override
  public String getSymbol() {
    return ">";
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
