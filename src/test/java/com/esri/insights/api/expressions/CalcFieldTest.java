package com.esri.insights.api.expressions;

import static org.junit.Assert.assertEquals;

import com.esri.insights.api.CalculationException;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.postgresql.base.PostgresVisitor;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceTable;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Calculated-field formulas parsed by CalcField and written as SQL by the PostgreSQL connector.
 */
public class CalcFieldTest {

    private static final PostgresDataset DATASET = new PostgresDataset.Builder()
            .withName("cities")
            .withEntityTypes(Collections.singletonList(new EntityType<>(Collections.singletonList("name"), Arrays.asList(
                    new PostgresField.Builder("name", FieldType.STRING).withInternalName("Name").build(),
                    new PostgresField.Builder("pop", FieldType.INT).withInternalName("Pop").build()))))
            .withSource(new PostgresSourceTable(new CatalogTable("public", "Cities"), Arrays.asList("Name", "Pop")))
            .build();

    private static String sql(String formula) {
        PostgresVisitor visitor = new PostgresVisitor(DATASET);
        CalcField.parseExpression(formula, DATASET.getFields()).accept(visitor);
        return visitor.toSql();
    }

    @Test
    public void functionOperatorAndStringLiteralBecomeSql() {
        assertEquals("concat(concat(concat(upper((\"Name\")::text), ' ('), (\"Pop\"::numeric * 2::numeric)::text), ')')",
                sql("UPPER(name) & \" (\" & pop * 2 & ')'"));
    }

    @Test
    public void arithmeticBindsTighterThanComparisonAndLogic() {
        assertEquals("((\"Pop\")::numeric  - (1)::numeric > 10 or \"Pop\" is null)", sql("pop - 1 > 10 OR pop IS NULL"));
    }

    @Test(expected = CalculationException.class)
    public void unbalancedFormulaIsRejected() {
        sql("UPPER(name & 'x'");
    }
}
