package com.esri.ads.dialect;

/**
 * A value bound to one "?" placeholder of a prepared statement.
 */
public class StatementParameter {

    public Object value;

    public StatementParameter(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
