/*
 * Checks the SQL text that PostgresDataset builds for datasets that read table Orders in schema
 * sales. getQuery() with no arguments selects the source columns from the table.
 * getQuery(entityType, fields) wraps that query in a subquery aliased p and selects the entity
 * type's key columns ahead of the requested fields. Identifiers are double-quoted, and an embedded
 * double quote is doubled. When the dataset has two entity types, the per-type query also keeps
 * one row per key and drops rows whose key is null.
 */
package com.esri.insights.connectors.postgresql.base.dataset;

import static org.junit.Assert.assertEquals;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceTable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The SQL a PostgreSQL dataset gives the tools for the rows of one entity type.
 */
public class PostgresDatasetTest {

    /**
     * Builds a string field whose public name differs from its column name, so the asserted SQL
     * shows that only the internal column name is used.
     */
    private static PostgresField field(String name, String column) {
        return new PostgresField.Builder(name, FieldType.STRING).withInternalName(column).build();
    }

    /**
     * Every dataset reads sales.Orders, and columns is the source's column list. An empty list
     * makes the inner query SELECT *, as the second test shows.
     */
    private static PostgresDataset dataset(List<EntityType<PostgresField>> entityTypes, List<String> columns) {
        return new PostgresDataset.Builder()
                .withName("orders")
                .withEntityTypes(entityTypes)
                .withSource(new PostgresSourceTable(new CatalogTable("sales", "Orders"), columns))
                .build();
    }

    @Test
    public void oneEntityTypeSelectsKeysAndFieldsOfTheTable() {
        PostgresField id = field("id", "Id");
        // The column name holds a space and two double quotes, so the expected SQL shows each
        // quote doubled inside the quoted identifier.
        PostgresField city = field("city", "city \"name\"");
        EntityType<PostgresField> orders = new EntityType<>(Collections.singletonList("id"), Arrays.asList(id, city));
        PostgresDataset dataset = dataset(Collections.singletonList(orders), Arrays.asList("Id", "city \"name\""));

        assertEquals("SELECT \"Id\",\"city \"\"name\"\"\" FROM \"sales\".\"Orders\"", dataset.getQuery());
        // Only city is requested, yet Id comes first because the entity type's key field is added
        // ahead of the requested field. With one entity type there is no DISTINCT ON and no null
        // filter.
        assertEquals("SELECT \"Id\",\"city \"\"name\"\"\" FROM (SELECT \"Id\",\"city \"\"name\"\"\" FROM \"sales\".\"Orders\") p",
                dataset.getQuery(orders, Collections.singletonList(city)));
    }

    @Test
    public void severalEntityTypesKeepOneRowPerKey() {
        PostgresField orderId = field("orderId", "order_id");
        PostgresField amount = field("amount", "amount");
        PostgresField customerId = field("customerId", "customer_id");
        PostgresField name = field("name", "name");
        EntityType<PostgresField> orders = new EntityType<>(Collections.singletonList("orderId"), Arrays.asList(orderId, amount));
        EntityType<PostgresField> customers = new EntityType<>(Collections.singletonList("customerId"), Arrays.asList(customerId, name));
        // Two entity types read one table, so the customers query has to collapse repeated
        // customer rows. The empty column list turns the inner query into SELECT *.
        PostgresDataset dataset = dataset(Arrays.asList(orders, customers), Collections.emptyList());

        // DISTINCT ON the key keeps one row per customer_id, and IS NOT NULL drops rows that carry
        // no customer. The other type's order_id and amount are left out.
        assertEquals("SELECT DISTINCT ON (\"customer_id\") \"customer_id\",\"name\" FROM (SELECT * FROM \"sales\".\"Orders\") p "
                        + "WHERE \"customer_id\" IS NOT NULL",
                dataset.getQuery(customers, Collections.singletonList(name)));
    }
}
