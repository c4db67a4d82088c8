package com.esri.insights.connectors.postgresql.base.tools;

import static org.junit.Assert.assertEquals;

import com.esri.insights.api.FieldType;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;

import org.junit.Test;

/**
 * The SQL the PostgreSQL trend line tool fills in through StringTemplate.
 */
public class TrendlineToolLinearTest {

    @Test
    public void linearFitSqlFillsEveryPlaceholder() {
        PostgresField x = new PostgresField.Builder("year", FieldType.INT).withInternalName("Year").build();
        PostgresField y = new PostgresField.Builder("sales", FieldType.DOUBLE).withInternalName("sales").build();

        String sql = TrendlineToolLinear.generateSQL(true, x, y, "SELECT * FROM \"shop\".\"orders\"");

        assertEquals("SELECT CASE WHEN \"intercept\" IS NULL AND \"slope\" IS NULL THEN '' || \"sales\" WHEN \"intercept\" > 0 THEN CONCAT"
                + " (\"slope\",'*x + ',\"intercept\") WHEN \"intercept\" = 0 THEN CONCAT(\"slope\", '*x')"
                + "ELSE CONCAT (\"slope\",'*x - ',\"intercept\"*(-1)) END as \"fx\", \"r2\" as \"r2\" FROM "
                + "(SELECT regr_slope(\"sales\",\"Year\") as \"slope\", "
                + "regr_intercept(\"sales\",\"Year\") as \"intercept\", "
                + "regr_r2(\"sales\",\"Year\") as \"r2\", "
                + "MAX(\"sales\") as \"sales\" "
                + "FROM (SELECT * FROM \"shop\".\"orders\") t "
                + "WHERE \"Year\" IS NOT NULL AND \"sales\" IS NOT NULL) \"raw_data\"", sql);
    }
}
