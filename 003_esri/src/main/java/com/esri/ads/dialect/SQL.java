/*
 * Keywords and punctuation for assembling statements. toString returns each constant's SQL text,
 * so GROUP_BY prints as GROUP BY and COMMA as a bare comma.
 */
package com.esri.ads.dialect;

/**
 * Keywords and punctuation used to assemble SQL statements.
 */
public enum SQL {
    SELECT("SELECT"),
    FROM("FROM"),
    WHERE("WHERE"),
    GROUP_BY("GROUP BY"),
    HAVING("HAVING"),
    ORDER_BY("ORDER BY"),
    OFFSET("OFFSET"),
    LIMIT("LIMIT"),
    TOP("TOP"),
    INTO("INTO"),
    WITH("WITH"),
    AS("AS"),
    AND("AND"),
    ON("ON"),
    JOIN("JOIN"),
    INNER("INNER"),
    DISTINCT("DISTINCT"),
    ASTERISK("*"),
    COMMA(","),
    LEFT_BRACKET("("),
    RIGHT_BRACKET(")");

    private final String text;

    SQL(String text) {
        this.text = text;
    }

    /**
     * String concatenation uses this text, not the constant's name.
     */
    @Override
    public String toString() {
        return text;
    }
}
