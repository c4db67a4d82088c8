/*
 * One compiled expression with its result type and flags describing how it was built.
 */
package com.esri.insights.tools.calculatefield;

import com.esri.insights.enums.esriFieldType;

public class Expression {
  public Expression() {
  }

  public Expression(String expression, esriFieldType type) {
    // Each shorter constructor passes false or null for the arguments it omits and ends in the
    // eight-argument form. No constructor sets outField or isNegated, so they stay null and false
    // until assigned.
    this(expression, type, false, null);
  }

  public Expression(String expression, esriFieldType type, boolean containsField, String fromTable) {
    this(expression, type, containsField, fromTable, false);
  }

  public Expression(String expression, esriFieldType type, boolean containsField, String fromTable, boolean isAggregateFn) {
    this(expression, type, containsField, fromTable, isAggregateFn, false);
  }

  public Expression(String expression, esriFieldType type, boolean containsField, String fromTable, boolean isAggregateFn, boolean reused) {
    this(expression, type, containsField, fromTable, isAggregateFn, reused, false);
  }

  public Expression(String expression, esriFieldType type, boolean containsField, String fromTable, boolean isAggregateFn, boolean reused, boolean isCastToFloat) {
    this(expression, type, containsField, fromTable, isAggregateFn, reused, isCastToFloat, false);
  }

  public Expression(String expression, esriFieldType type, boolean containsField, String fromTable, boolean isAggregateFn, boolean reused, boolean isCastToFloat, boolean isTypeBoolean) {
    this.expression = expression;
    this.type = type;
    this.reused = reused;
    this.containsField = containsField;
    this.fromTable = fromTable;
    this.isCastToFloat = isCastToFloat;
    this.isTypeBoolean = isTypeBoolean;
    this.isAggregateFn = isAggregateFn;
  }

  /**
   * The expression text produced for this node.
   */
  public String expression;
  public esriFieldType type;
  public String outField;
  public boolean reused;
  /**
   * Whether the expression refers to at least one field; fromTable names the table those fields
   * come from, or is null.
   */
  public boolean containsField;
  public boolean isTypeBoolean;
  public boolean isNegated;
  public boolean isCastToFloat;
  public boolean isAggregateFn;
  public String fromTable;


}
