/*
 * Gives functions a default asText: getName followed by each child's asText joined with ", ", so
 * children a and b render as NAME(a, b).
 */
package com.esri.insights.api.expressions;

import java.util.StringJoiner;

public interface Function extends Expression {
  @Override
  default String asText() {
    StringJoiner joiner = new StringJoiner(", ");
    for (Expression e : getChildren()) {
      joiner.add(e.asText());
    }
    return getName() + "(" + joiner.toString() + ")";
  }

  String getName();
}
