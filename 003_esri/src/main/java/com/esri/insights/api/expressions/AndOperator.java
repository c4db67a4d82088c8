/*
 * Operator form of And, with symbol "and", that throws an invalid-operator error when isValid
 * rejects the built node.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;

import java.util.List;

public class AndOperator extends And implements Operator {

  public AndOperator(List<Expression> conditions) {
    super(conditions);
    if (!isValid(this)) {
      throw CalculationException.invalidOperator(this);
    }
  }

  @Override
  public String getSymbol() {
    return "and";
  }
}
