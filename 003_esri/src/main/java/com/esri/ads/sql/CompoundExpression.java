/*
 * Holds an ordered list of parts by reference and reads them only when SQL() or parameters() is
 * called. Both walk the list in the same order, so the parameters stay lined up with their
 * placeholders in the joined text. join builds a new compound from a list, leaving out blank
 * parts.
 */
package com.esri.ads.sql;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.StatementParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequence of parts rendered one after another. The parts are kept by reference, so a part
 * changed after it was appended shows its changes here too.
 */
public class CompoundExpression extends SQLPart {

    private final List<SQLPart> parts = new ArrayList<>();

    public CompoundExpression() {
    }

    public CompoundExpression(List<SQLPart> parts) {
        if (parts != null) {
            // Each entry goes through append, so null entries are dropped and the given list
            // itself is not kept.
            parts.forEach(this::append);
        }
    }

    @Override
    public String SQL() {
        String sql = "";
        for (SQLPart part : parts) {
            sql = concat(sql, part.SQL());
        }
        return sql;
    }

    @Override
    public List<StatementParameter> parameters() {
        List<StatementParameter> parameters = new ArrayList<>();
        for (SQLPart part : parts) {
            parameters.addAll(part.parameters());
        }
        return parameters;
    }

    @Override
    public CompoundExpression append(SQLPart part) {
        // Null is skipped. The compound also refuses itself, since holding itself would make SQL()
        // and parameters() recurse without end.
        if (part != null && part != this) {
            parts.add(part);
        }
        return this;
    }

    @Override
    public CompoundExpression append(String sql) {
        return append(new Expression(sql));
    }

    @Override
    public CompoundExpression append(SQL keyword) {
        return append(new Expression(keyword));
    }

    /**
     * True for null or for a part without text.
     */
    public static boolean isEmpty(SQLPart part) {
        return part == null || part.isEmpty();
    }

    public static SQLPart join(List<? extends SQLPart> parts, SQL separator) {
        return join(parts, separator.toString());
    }

    /**
     * Puts the separator between the non-empty parts.
     */
    public static SQLPart join(List<? extends SQLPart> parts, String separator) {
        CompoundExpression joined = new CompoundExpression();
        boolean first = true;
        if (parts != null) {
            for (SQLPart part : parts) {
                if (isEmpty(part)) {
                    continue;
                }
                if (!first) {
                    // For parts "a", blank and "b" with separator ",": the blank part is skipped
                    // along with its parameters. Adding "," to "a" gives "a," with no space before
                    // the comma, and adding "b" then gives "a, b".
                    joined.append(separator);
                }
                joined.append(part);
                first = false;
            }
        }
        return joined;
    }
}
