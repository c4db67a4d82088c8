/*
 * Renders a template into a HanaVisitor: literal text is appended as is, and each $N placeholder
 * is replaced by visiting the expression's Nth child. For example, "$0 + $1" with children a and b
 * emits a, " + ", b.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.expressions.Expression;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {

  private final String templateString;

  public Template(String templateString) {
    this.templateString = templateString;
  }

  public static Template newInstance(String text) {
    return new Template(text);
  }

  public void apply(Expression expression, HanaVisitor visitor) {
    Matcher m = INDEX_PATTERN.matcher(templateString);
    int last = 0;
    while (m.find()) {

      if (last != m.start()) {
        visitor.append(templateString.substring(last, m.start()));
      }

      String group = m.group();
      int i = Integer.parseInt(group.substring(1));
      // With no children, every placeholder renders the whole expression, whatever its index.
      if (expression.getChildren().isEmpty()) {
        expression.accept(visitor);
      } else {
        expression.getChildren().get(i).accept(visitor);
      }
      last = m.end();
    }

    // Copies any text after the last placeholder.
    if (last < templateString.length()) {
      visitor.append(templateString.substring(last));
    }
  }

  private static final Pattern INDEX_PATTERN = Pattern.compile("\\$(\\d+)");
}
