/*
 * Conditional node with a predicate, a then branch and an optional else branch. The three are
 * passed to the base function as arguments and also kept as named fields. The result type and
 * predicate status follow the then branch alone, so the else branch decides neither.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

import javax.annotation.Nullable;

public class If extends BaseFunction {

  private final Expression predicate;
  private final Expression thenExpression;
  private final Expression elseExpression;

  /**
   * The else branch may be null, and that null is still passed to super as the third argument.
   */
  public If(Expression predicate, Expression thenExpression, @Nullable Expression elseExpression) {
    super(predicate, thenExpression, elseExpression);
    this.predicate= predicate;
    this.thenExpression = thenExpression;
    this.elseExpression = elseExpression;
    // Runs after the fields are set. A Condition passes as predicate, while a plain
    // FieldReference, which is not a Predicate, throws.
    if (!(predicate instanceof Predicate)) {
      throw CalculationException.invalidFunction(this);
    }
  }

  public Expression getPredicate() {
    return predicate;
  }

  public Expression getThenExpression() {
    return thenExpression;
  }

  @Nullable
  public Expression getElseExpression() {
    return elseExpression;
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public FieldType getFieldType() {
    // The data type of the result is the same as the value of the then expression.
    return thenExpression.getFieldType();
  }

  @Override
  public boolean isPredicate() {
    // Decided by the then expression only.
    return thenExpression.isPredicate();
  }
}
