package com.esri.ads.sql;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.StatementParameter;

import java.util.List;

/**
 * A piece of SQL text together with the parameters bound to its "?" placeholders, in the order
 * they appear in the text.
 */
public abstract class SQLPart {

    public abstract String SQL();

    public abstract List<StatementParameter> parameters();

    /**
     * Adds the part after this one and returns this part.
     */
    public abstract SQLPart append(SQLPart part);

    public SQLPart append(String sql) {
        return append(new Expression(sql));
    }

    public SQLPart append(SQL keyword) {
        return append(new Expression(keyword));
    }

    /**
     * Appends "AS alias".
     */
    public SQLPart as(SQLPart alias) {
        return append(SQL.AS).append(alias);
    }

    public boolean isEmpty() {
        String sql = SQL();
        return sql == null || sql.trim().isEmpty();
    }

    @Override
    public String toString() {
        return SQL();
    }

    /**
     * Joins two pieces of text with a single space, leaving out the space after an opening bracket
     * and before a comma or a closing bracket.
     */
    static String concat(String left, String right) {
        if (right == null || right.isEmpty()) {
            return left;
        }
        if (left == null || left.isEmpty()) {
            return right;
        }
        if (left.endsWith("(") || left.endsWith(" ") || right.startsWith(",") || right.startsWith(")") || right.startsWith(" ")) {
            return left + right;
        }
        return left + " " + right;
    }
}
