package com.esri.insights.connectors.postgresql.base.dataset;

import com.esri.insights.api.analysis.QuerySpec;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A PostgreSQL query that a dataset reads its rows from. It is used as a sub-query, e.g.
 * "SELECT ... FROM (tableSource) t".
 */
public class PostgresQuerySpec implements QuerySpec {

    private final String tableSource;

    @JsonCreator
    public PostgresQuerySpec(@JsonProperty("tableSource") String tableSource) {
        this.tableSource = tableSource;
    }

    @Override
    public String getTableSource() {
        return tableSource;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PostgresQuerySpec)) return false;
        return Objects.equals(tableSource, ((PostgresQuerySpec) o).tableSource);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tableSource);
    }

    @Override
    public String toString() {
        return tableSource;
    }
}
