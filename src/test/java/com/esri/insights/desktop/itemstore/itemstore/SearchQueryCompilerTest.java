/*
 * Checks SearchQueryCompiler.compileSql by passing it portal search strings and comparing the SQL
 * text it returns, or by expecting it to throw IllegalArgumentException.
 */
package com.esri.insights.desktop.itemstore.itemstore;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Portal item searches compiled to the item store's SQL filter.
 */
public class SearchQueryCompilerTest {

    @Test
    public void fieldTermsBecomeAWhereClause() {
        // A title term becomes a trimmed, lower-cased LIKE with % on both sides. A tags term
        // holding "a,b" becomes one ARRAY_CONTAINS per value joined by AND, and the leading minus
        // wraps that in NOT.
        assertEquals("trim(lower(title)) LIKE trim(lower('%Sales%')) AND (type = 'Insights Workbook' OR "
                        + "NOT (ARRAY_CONTAINS(tags, 'a') AND ARRAY_CONTAINS(tags, 'b')))",
                SearchQueryCompiler.compileSql("title:\"Sales\" AND (type:\"Insights Workbook\" OR -tags:\"a,b\")"));
    }

    @Test
    public void orBeforeAndKeepsItsGrouping() {
        // The OR pair comes out in parentheses, so terms are grouped left to right, with no higher
        // precedence for AND.
        assertEquals("(type = 'Insights Workbook' OR type = 'Insights Page') AND trim(lower(title)) LIKE trim(lower('%Sales%'))",
                SearchQueryCompiler.compileSql("type:\"Insights Workbook\" OR type:\"Insights Page\" AND title:\"Sales\""));
    }

    @Test
    public void modifiedRangeBecomesInclusiveBounds() {
        // The bounds are epoch milliseconds: 0 gives 1970-01-01 00:00:00 and 86400000 gives one
        // day later. The orgid term leaves nothing in the output.
        assertEquals("modified >= '1970-01-01 00:00:00' AND modified <= '1970-01-02 00:00:00'",
                SearchQueryCompiler.compileSql("modified:[0 TO 86400000] AND orgid:\"0123\""));
    }

    @Test(expected = IllegalArgumentException.class)
    public void termWithoutFieldIsRejected() {
        // A quoted term with no field name before it.
        SearchQueryCompiler.compileSql("\"Sales\"");
    }
}
