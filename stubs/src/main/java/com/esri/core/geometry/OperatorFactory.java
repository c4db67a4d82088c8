// Stand-in for the maker's geometry library (com.esri.core.geometry), written for this project from its callers.
package com.esri.core.geometry;

public abstract class OperatorFactory {
  public abstract Operator getOperator(Operator.Type type);
}
