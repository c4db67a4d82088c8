package com.esri.insights.api.expressions;

import static org.junit.Assert.assertEquals;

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
 * Standard SQL where-clauses parsed by StandardSQL and written as SQL by the PostgreSQL connector.
 */
public class StandardSQLTest {

    private static final PostgresDataset DATASET = new PostgresDataset.Builder()
            .withName("cities")
            .withEntityTypes(Collections.singletonList(new EntityType<>(Collections.singletonList("name"), Arrays.asList(
                    new PostgresField.Builder("name", FieldType.STRING).withInternalName("Name").build(),
                    new PostgresField.Builder("pop", FieldType.INT).withInternalName("Pop").build()))))
            .withSource(new PostgresSourceTable(new CatalogTable("public", "Cities"), Arrays.asList("Name", "Pop")))
            .build();

    private static String sql(String where) {
        PostgresVisitor visitor = new PostgresVisitor(DATASET);
        StandardSQL.parseExpression(where, DATASET.getFields()).accept(visitor);
        return visitor.toSql();
    }

    @Test
    public void whereClauseBecomesSql() {
        assertEquals("(\"Pop\" > 1000 and ((\"Name\" like 'O''Ha%' or not(\"Pop\" in (1, 2)))))",
                sql("pop > 1000 AND (name LIKE 'O''Ha%' OR NOT pop IN (1, 2))"));
    }

    @Test
    public void operatorsOfOneLevelGroupFromTheLeft() {
        assertEquals("(((\"Pop\") / NULLIF(2,0)::NUMERIC::numeric * 3::numeric)::numeric  - (1)::numeric)::numeric + (2)::numeric",
                sql("pop / 2 * 3 - 1 + 2"));
    }
}
