/*
 * Expands a SQL template by writing its literal text straight to the visitor and replacing each $N
 * placeholder with the visitor's rendering of the expression's Nth child, in template order.
 */
package com.esri.insights.sqlserver;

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

    public void apply(Expression expression, SqlServerExpressionVisitor visitor) {
        Matcher matcher = INDEX_PATTERN.matcher(templateString);
        int start = 0;
        while (matcher.find()) {
            if (start != matcher.start()) {
                visitor.append(templateString.substring(start, matcher.start()));
            }
            String placeholder = matcher.group();
            // For "$2" this parses 2, and the index must be below the child count.
            int exprIdx = Integer.parseInt(placeholder.substring(1));
            // A childless expression is rendered whole at each placeholder, whatever its index.
            if (expression.getChildren().isEmpty()) {
                expression.accept(visitor);
            } else {
                expression.getChildren().get(exprIdx).accept(visitor);
            }
            start = matcher.end();
        }
        // Copies the text after the last placeholder, or the whole template when no placeholder
        // matched.
        if (start < templateString.length()) {
            visitor.append(templateString.substring(start));
        }
    }
}
