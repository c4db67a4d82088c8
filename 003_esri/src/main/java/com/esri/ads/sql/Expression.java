/*
 * Holds SQL text and its parameters as its own state. append copies the other part's current text
 * and parameters in, so later changes to that part are not seen here.
 */
package com.esri.ads.sql;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.StatementParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL text with its bound parameters. Appending extends the text in place.
 */
public class Expression extends SQLPart {

    private String sql;
    private final List<StatementParameter> parameters = new ArrayList<>();

    public Expression(String sql) {
        // Null becomes empty text, so SQL() here never returns null.
        this.sql = sql == null ? "" : sql;
    }

    public Expression(SQL keyword) {
        this(keyword.toString());
    }

    public Expression(String sql, List<StatementParameter> parameters) {
        this(sql);
        if (parameters != null) {
            this.parameters.addAll(parameters);
        }
    }

    @Override
    public String SQL() {
        return sql;
    }

    @Override
    public List<StatementParameter> parameters() {
        // Returns the live list, not a copy; adding to it changes this expression.
        return parameters;
    }

    @Override
    public SQLPart append(SQLPart part) {
        if (part != null) {
            sql = concat(sql, part.SQL());
            parameters.addAll(part.parameters());
        }
        return this;
    }
}
