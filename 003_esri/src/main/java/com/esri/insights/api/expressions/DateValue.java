/*
 * Date-parsing node over a value and an optional format, always reporting a DATE result. The
 * constructor checks argument types through two helpers, which cover the with-format and
 * without-format cases. Visits go through the visitor's extended() form, not the plain visit.
 */
package com.esri.insights.api.expressions;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;

import javax.annotation.Nullable;

public class DateValue extends BinaryFunction {
  public DateValue(Expression value, @Nullable Expression format) {
    super(value, format);
    if (invalidFormat(value, format) || invalidText(value, format)) {
      throw CalculationException.invalidFunction(this);
    }
  }

  /**
   * With a format present, the format must be text and the value alphanumeric, so a numeric format
   * fails here.
   */
  private static boolean invalidFormat(Expression value, Expression format) {
    return format != null && (!format.getFieldType().isText() || !value.getFieldType().isAlphaNumeric());
  }

  /**
   * Without a format, only the value's alphanumeric type is checked.
   */
  private static boolean invalidText(Expression text, Expression format) {
    return format == null && !text.getFieldType().isAlphaNumeric();
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.extended().visit(this);
  }

  @Override
  public FieldType getFieldType() {
    return FieldType.DATE;
  }

  public Expression getTerm() {
    return firstArg;
  }

  @Nullable
  public Expression getFormat() {
    return secondArg;
  }
}
