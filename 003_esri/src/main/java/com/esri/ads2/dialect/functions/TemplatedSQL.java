package com.esri.ads2.dialect.functions;

import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;

/**
 * A function written as SQL text in which $0, $1, ... stand for the arguments. Each placeholder
 * takes the argument's text, and the argument's parameters in the order the placeholders appear,
 * so an argument used twice binds its parameters twice.
 */
public class TemplatedSQL implements IFunction {

    private final String template;

    public TemplatedSQL(String template) {
        this.template = template;
    }

    @Override
    public SQLPart translate(SQLPart... parts) {
        StringBuilder sql = new StringBuilder();
        Expression result = new Expression("");
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            int j = i + 1;
            while (c == '$' && j < template.length() && Character.isDigit(template.charAt(j))) {
                j++;
            }
            if (c == '$' && j > i + 1) {
                int index = Integer.parseInt(template.substring(i + 1, j));
                if (index >= parts.length) {
                    throw new IllegalArgumentException("Missing argument " + index + " for " + template);
                }
                SQLPart part = parts[index];
                if (part != null) {
                    sql.append(part.SQL());
                    result.parameters().addAll(part.parameters());
                }
                i = j;
            } else {
                sql.append(c);
                i++;
            }
        }
        return new Expression(sql.toString(), result.parameters());
    }

    @Override
    public String toString() {
        return template;
    }
}
