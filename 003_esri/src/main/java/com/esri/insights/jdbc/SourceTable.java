/*
 * Describes a data source read directly from a catalog table with a fixed list of columns,
 * serialised as the Jackson properties table and columns; equality and hashing depend on these two
 * values only.
 */
package com.esri.insights.jdbc;

import com.esri.insights.api.analysis.QuerySpec;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.catalog.CatalogTable;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/**
 * Generic implementation of SourceDatabase that uses lists of columns to read from the table
 */
public abstract class SourceTable<Q extends QuerySpec> implements SourceDatabase<Q> {

    protected final CatalogTable table;
    protected final List<String> columns;

    public SourceTable(
            @JsonProperty(value = "table") CatalogTable table,
            @JsonProperty(value = "columns") List<String> columns
    ) {
        this.table = table;
        this.columns = ListUtils.newList(columns);
    }

    @Override
    public List<String> getColumns() {
        return ListUtils.newList(columns);
    }

    @JsonProperty(value = "table")
    public CatalogTable getTable() {
        return table;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // The check accepts any SourceTable, so instances of two different subclasses with the
        // same table and columns compare equal.
        if (!(o instanceof SourceTable)) {
            return false;
        }

        final SourceTable<?> that = (SourceTable<?>) o;

        return getTable().equals(that.getTable())
                && getColumns().equals(that.getColumns());
    }

    /**
     * Hashes the same two values that equals compares, keeping equal instances consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getTable(), getColumns());
    }
}
