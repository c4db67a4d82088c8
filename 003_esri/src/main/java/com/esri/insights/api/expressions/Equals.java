/*
 * Equality comparison node with symbol "=". Its constructor throws an invalid-operator error when
 * the inherited isValid check rejects the operand pair.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;

public class Equals extends ComparisonOperator {

  public Equals(Expression leftArg, Expression rightArg) {
    super(leftArg, rightArg);
    if (!isValid(this)) {
      throw CalculationException.invalidOperator(this);
    }
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public String getSymbol() {
    return "=";
  }
}
