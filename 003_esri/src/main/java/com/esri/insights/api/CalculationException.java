/*
 * Reports invalid calculation expressions through factory methods. Most of them build a message
 * and pass it to the superclass with the INVALID_CALC_EXPRESSION code. dataTypeMismatch instead
 * goes through the private constructor with a full Error carrying the DATATYPE_MISMATCH code and a
 * params map. invalidFunction and invalidOperator describe the offending call by the simple type
 * names of its operands.
 */
package com.esri.insights.api;

import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.Function;
import com.esri.insights.api.expressions.Operator;

import java.util.Map;
import java.util.StringJoiner;

public class CalculationException
  extends InsightsException
{
  private CalculationException(Error error)
  {
    super(error);
  }

  public CalculationException(String message)
  {
    super(message, Errors.INVALID_CALC_EXPRESSION.getCode());
  }

  /**
   * Only e's message is kept, with the same INVALID_CALC_EXPRESSION code; e itself is not handed
   * to the superclass.
   */
  public CalculationException(Exception e)
  {
    super(e.getMessage(), Errors.INVALID_CALC_EXPRESSION.getCode());
  }

  /**
   * The remaining map becomes the Error's params, next to the fixed message "dataType mismatch".
   */
  public static CalculationException dataTypeMismatch(Map<String, Object> remaining)
  {
    final Errors errorCode = Errors.DATATYPE_MISMATCH;
    return new CalculationException(new Error(errorCode.getCode(), "dataType mismatch", remaining));
  }

  public static CalculationException invalidDateDifUnit(String unit)
  {
    return new CalculationException("invalid datedif unit: " + unit);
  }

  public static CalculationException invalidTimeDifUnit(String unit)
  {
    return new CalculationException("invalid timedif unit: " + unit);
  }

  public static CalculationException invalidInteger(String s)
  {
    return new CalculationException("invalid integer : " + s);
  }

  public static CalculationException invalidDouble(String s)
  {
    return new CalculationException("invalid double : " + s);
  }

  public static CalculationException invalidSyntax(String syntax)
  {
    return new CalculationException("syntax error: " + syntax);
  }

  public static CalculationException noSuchField(String fieldName)
  {
    return new CalculationException("Could not find field name: " + fieldName);
  }

  public static CalculationException invalidCalculation(String calculation)
  {
    return new CalculationException("invalid expression: " + calculation);
  }

  public static CalculationException invalidOperatorTypeValues(String calculation)
  {
    return new CalculationException("too many values for operator type (" + calculation + ")");
  }

  /**
   * Null children are skipped. For example, a function f whose two children have types rendering
   * as A and B gives "invalid function: f(A, B)".
   */
  public static CalculationException invalidFunction(Function function)
  {
    StringJoiner stringJoiner = new StringJoiner(", ");
    for(Expression e : function.getChildren()) {
      if (e != null) {
        stringJoiner.add(e.getFieldType().toSimpleName());
      }
    }
    return new CalculationException("invalid function: " + function.getName() + "(" + stringJoiner.toString() + ")");
  }

  /**
   * With exactly one child the symbol comes first, as in "invalid operator: - A". Otherwise the
   * types are joined by the symbol, as in "invalid operator: A + B", and null children are
   * skipped.
   */
  public static CalculationException invalidOperator(Operator operator)
  {
    if (operator.getChildren().size() == 1) {
      return new CalculationException("invalid operator: " + operator.getSymbol() + " " + operator.getChildren().get(0).getFieldType().toSimpleName());
    }
    StringJoiner stringJoiner = new StringJoiner(" " + operator.getSymbol() + " ");
    for(Expression e : operator.getChildren()) {
      if (e != null) {
        stringJoiner.add(e.getFieldType().toSimpleName());
      }
    }
    return new CalculationException("invalid operator: " + stringJoiner.toString());
  }
}
