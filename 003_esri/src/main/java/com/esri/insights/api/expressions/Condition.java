/*
 * Wraps one argument as a predicate node, marked by Expression.Predicate, with its own visitor
 * overload.
 */
package com.esri.insights.api.expressions;

public class Condition extends UnaryFunction implements Expression.Predicate {

  public Condition(Expression argument) {
    super(argument);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
