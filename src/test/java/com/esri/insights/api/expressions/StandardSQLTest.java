/*
 * Same harness as the formula tests, but with the Standard SQL where-clause parser; the exact
 * expected strings pin both the shape of the parse tree and the visitor's output.
 */
package com.esri.insights.api.expressions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Standard SQL where-clauses parsed by StandardSQL and written as SQL by the PostgreSQL connector.
 */
public class StandardSQLTest {

    private static String sql(String where) {
        return PostgresCities.sql(StandardSQL::parseExpression, where);
    }

    @Test
    public void whereClauseBecomesSql() {
        // The doubled quote in 'O''Ha%' passes through as written, and NOT applied to IN becomes
        // not(...).
        assertEquals("(\"Pop\" > 1000 and ((\"Name\" like 'O''Ha%' or not(\"Pop\" in (1, 2)))))",
                sql("pop > 1000 AND (name LIKE 'O''Ha%' OR NOT pop IN (1, 2))"));
    }

    @Test
    public void operatorsOfOneLevelGroupFromTheLeft() {
        // Grouping is ((pop / 2) * 3 - 1) + 2, and the divisor is wrapped in NULLIF against zero.
        assertEquals("(((\"Pop\") / NULLIF(2,0)::NUMERIC::numeric * 3::numeric)::numeric  - (1)::numeric)::numeric + (2)::numeric",
                sql("pop / 2 * 3 - 1 + 2"));
    }

    @Test
    public void inWithNullStaysOneConditionInsideAnAnd() {
        // NULL in the list becomes a separate "is null" test, parenthesised with the IN so the AND
        // covers both.
        assertEquals("((\"Pop\" in (1) or \"Pop\" is null) and \"Pop\" > 1000)", sql("pop IN (1, NULL) AND pop > 1000"));
    }

    @Test
    public void timeLiteralMayLeaveOutItsMilliseconds() {
        // Two parses are compared with each other, not with a fixed string.
        assertEquals(sql("TIME '12:30:00.000'"), sql("TIME '12:30:00'"));
    }
}
