package com.esri.insights.api.expressions;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.postgresql.base.PostgresVisitor;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceTable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.function.BiFunction;

/**
 * A PostgreSQL dataset "cities" with the fields name and pop (columns "Name" and "Pop" of
 * public."Cities"), and the SQL that the PostgreSQL connector writes for an expression over it.
 */
final class PostgresCities {

    private static final PostgresDataset DATASET = new PostgresDataset.Builder()
            .withName("cities")
            .withEntityTypes(Collections.singletonList(new EntityType<>(Collections.singletonList("name"), Arrays.asList(
                    new PostgresField.Builder("name", FieldType.STRING).withInternalName("Name").build(),
                    new PostgresField.Builder("pop", FieldType.INT).withInternalName("Pop").build()))))
            .withSource(new PostgresSourceTable(new CatalogTable("public", "Cities"), Arrays.asList("Name", "Pop")))
            .build();

    private PostgresCities() {
    }

    /** The text, parsed by the given parser over the fields of the dataset, as SQL. */
    static String sql(BiFunction<String, Collection<? extends Field>, Expression> parser, String text) {
        PostgresVisitor visitor = new PostgresVisitor(DATASET);
        parser.apply(text, DATASET.getFields()).accept(visitor);
        return visitor.toSql();
    }
}
