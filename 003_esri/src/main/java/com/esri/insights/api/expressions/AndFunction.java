/*
 * Function form of And, named "and", that throws an invalid-function error when isValid rejects
 * the built node.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;

import java.util.List;

public class AndFunction extends And implements Function {

  public AndFunction(List<Expression> conditions) {
    super(conditions);
    if (!isValid(this)) {
      throw CalculationException.invalidFunction(this);
    }
  }

  @Override
  public String getName() {
    return "and";
  }
}
