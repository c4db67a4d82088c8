/*
 * Expands a SQL template such as "SDE.ST_X($0)" by writing its literal text to an OracleVisitor
 * and replacing each $n with the visitor's output for the expression's n-th child.
 */
package com.esri.insights.oracle;

import com.esri.insights.api.expressions.Expression;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {
  private static final Pattern INDEX_PATTERN = Pattern.compile("\\$(\\d+)");

  private final String templateString;

  public Template(String templateString) {
    this.templateString = templateString;
  }

  public static Template newInstance(String text) {
    return new Template(text);
  }

  /**
   * Matches are handled left to right, so literal text and children come out in template order; an
   * index past the child list throws from List.get.
   */
  public void apply(Expression expression, OracleVisitor visitor) {

    Matcher matcher = INDEX_PATTERN.matcher(templateString);
    int start = 0;
    while (matcher.find()) {
      if (start != matcher.start()) {
        visitor.append(templateString.substring(start, matcher.start()));
      }

      String placeholder = matcher.group();
      int exprIdx = Integer.parseInt(placeholder.substring(1));
      // With no children, the expression itself is written at every placeholder whatever its
      // number, so "$0 + $1" writes it twice.
      if (expression.getChildren().isEmpty()) {
        expression.accept(visitor);
      } else {
        expression.getChildren().get(exprIdx).accept(visitor);
      }
      start = matcher.end();
    }

    // Writes any text left after the last placeholder.
    if (start < templateString.length()) {
      visitor.append(templateString.substring(start));
    }
  }
}
