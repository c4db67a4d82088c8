/*
 * Expands a template string into a visitor's output by replacing each $N placeholder with child N
 * of an expression.
 */
package com.esri.insights.connectors.postgresql.base;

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
     * For example, "lower($0)" appends "lower(", visits child 0, then appends ")". Text between
     * placeholders is copied as is, and an index with no matching child fails in the get call.
     */
    public void apply(Expression expression, PostgresVisitor visitor) {
        Matcher matcher = INDEX_PATTERN.matcher(templateString);

        int start = 0;
        while (matcher.find()) {
            if (start != matcher.start()) {
                visitor.append(templateString.substring(start, matcher.start()));
            }
            String placeholder = matcher.group();
            // Each match is "$" followed by digits, so dropping the first character leaves the
            // child index.
            int exprIdx = Integer.parseInt(placeholder.substring(1));
            expression.getChildren().get(exprIdx).accept(visitor);
            start = matcher.end();
        }
        if (start < templateString.length()) {
            visitor.append(templateString.substring(start));
        }
    }

}
