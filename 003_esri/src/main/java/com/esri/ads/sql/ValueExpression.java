/*
 * Builds an expression whose parameter list holds exactly the one given parameter.
 */
package com.esri.ads.sql;

import com.esri.ads.dialect.StatementParameter;

import java.util.Collections;

/**
 * A placeholder, usually "?", bound to one value.
 */
public class ValueExpression extends Expression {

    public ValueExpression(String sql, StatementParameter parameter) {
        super(sql, Collections.singletonList(parameter));
    }

    public ValueExpression(String sql, Object value) {
        // A StatementParameter is used as is; any other value, null included, is wrapped in a new
        // one.
        this(sql, value instanceof StatementParameter ? (StatementParameter) value : new StatementParameter(value));
    }
}
