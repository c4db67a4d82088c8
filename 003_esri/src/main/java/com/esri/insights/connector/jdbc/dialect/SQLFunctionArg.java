/*
 * Pairs an expression with an optional declared SQL type. The one-argument constructor leaves the
 * type null, so a cast to any non-null target is always applied.
 */
package com.esri.insights.connector.jdbc.dialect;

import javax.annotation.Nullable;

public class SQLFunctionArg {

  private final Object argument;

  @Nullable
  private final SQLParameterType type;

  public SQLFunctionArg(Object argument) {
    this(argument, null);
  }

  public SQLFunctionArg(Object argument, SQLParameterType type) {
    this.argument = argument;
    this.type = type;
  }

  public Object getArgument() {
    return argument;
  }

  public SQLParameterType getType() {
    return type;
  }
}
