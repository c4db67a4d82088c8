package com.esri.insights.api.expressions;

import com.esri.insights.api.FieldType;

/**
 * A string constant, always typed STRING, whose text form is a quoted SQL literal.
 */
public class StringLiteral extends Literal<String> {
  public StringLiteral(String value) {
    super(value);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public FieldType getFieldType() {
    return FieldType.STRING;
  }

  @Override
  public String asText() {
    // Each single quote is doubled and the result wrapped in quotes. For example, it's becomes
    // 'it''s', which visitStringLiteral reads back to the same value.
    return "'" + getValue().replaceAll("'", "''") + "'";
  }
}
