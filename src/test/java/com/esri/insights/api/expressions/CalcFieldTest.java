/*
 * Each case parses a formula over the shared cities dataset and compares the whole SQL text, so
 * any change to the visitor's casts, spacing or parentheses breaks these expected strings.
 */
package com.esri.insights.api.expressions;

import static org.junit.Assert.assertEquals;

import com.esri.insights.api.CalculationException;

import org.junit.Test;

/**
 * Calculated-field formulas parsed by CalcField and written as SQL by the PostgreSQL connector.
 */
public class CalcFieldTest {

    private static String sql(String formula) {
        return PostgresCities.sql(CalcField::parseExpression, formula);
    }

    @Test
    public void functionOperatorAndStringLiteralBecomeSql() {
        // Each & becomes a concat nested from the left, field names become quoted columns (name to
        // "Name"), and the double-quoted formula string becomes a single-quoted SQL literal.
        assertEquals("concat(concat(concat(upper((\"Name\")::text), ' ('), (\"Pop\"::numeric * 2::numeric)::text), ')')",
                sql("UPPER(name) & \" (\" & pop * 2 & ')'"));
    }

    @Test
    public void arithmeticBindsTighterThanComparisonAndLogic() {
        assertEquals("((\"Pop\")::numeric  - (1)::numeric > 10 or \"Pop\" is null)", sql("pop - 1 > 10 OR pop IS NULL"));
    }

    @Test(expected = CalculationException.class)
    public void unbalancedFormulaIsRejected() {
        // The opening parenthesis after UPPER is never closed.
        sql("UPPER(name & 'x'");
    }
}
