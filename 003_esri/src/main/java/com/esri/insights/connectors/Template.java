package com.esri.insights.connectors;

import com.esri.insights.api.expressions.Expression;
import com.esri.insights.api.expressions.ExpressionVisitor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Describes how to display an {@link Expression} with a given {@link ExpressionVisitor}. Placeholders of the form
 * {@code $n} in the template string are replaced by the n-th child of the expression.
 */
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
   * Writes literal text as it stands and visits the n-th child for each $n. For example, "$0 + $1"
   * visits child 0, appends " + ", then visits child 1.
   */
  public void apply(Expression expression, ExpressionVisitor visitor) {
    Matcher matcher = INDEX_PATTERN.matcher(templateString);

    int start = 0;
    while (matcher.find()) {
      // Skips empty appends when a placeholder opens the template or follows another placeholder.
      if (start != matcher.start()) {
        visitor.append(templateString.substring(start, matcher.start()));
      }

      String placeholder = matcher.group();
      int exprIdx = Integer.parseInt(placeholder.substring(1));

      // With no children, every placeholder renders the expression itself and the index is
      // ignored. An index past the last child fails on get.
      if (expression.getChildren().isEmpty()) {
        expression.accept(visitor);
      } else {
        expression.getChildren()
            .get(exprIdx)
            .accept(visitor);
      }

      start = matcher.end();
    }

    if (start < templateString.length()) {
      visitor.append(templateString.substring(start));
    }
  }
}
