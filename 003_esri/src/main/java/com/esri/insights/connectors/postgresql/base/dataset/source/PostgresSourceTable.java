/*
 * Presents a catalog table as a PostgreSQL source whose query spec is a SELECT over its listed
 * columns. A custom Deserializer builds it from JSON by handing the table and columns read in
 * SourceTableDeserializer to the constructor, while getQuerySpec stays out of JSON and takes an
 * IdentifierEnquoter for quoting each name.
 */
package com.esri.insights.connectors.postgresql.base.dataset.source;

import com.esri.insights.api.analysis.source.SourceType;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.jdbc.SourceTable;
import com.esri.insights.jdbc.SourceTableDeserializer;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;
import java.util.stream.Collectors;

@SourceType(name = "source-table-postgres")
@JsonTypeName("source-table-postgres")
@JsonDeserialize(using = PostgresSourceTable.Deserializer.class)
public class PostgresSourceTable extends SourceTable<PostgresQuerySpec> {

    @JsonCreator
    public PostgresSourceTable(
            @JsonProperty("table") CatalogTable table,
            @JsonProperty("columns") List<String> columns) {
        super(table, columns);
    }

    /**
     * Reads only the listed columns of the table; with no columns listed, every column is read.
     */
    @Override
    @JsonIgnore
    public PostgresQuerySpec getQuerySpec(IdentifierEnquoter enquoter) {
        // Each column is enquoted and the results are joined by commas without spaces, so columns
        // a and b give enquoted a, a comma, then enquoted b; an empty list gives *.
        String select = columns.isEmpty() ? "*" : columns.stream().map(enquoter::enquote).collect(Collectors.joining(","));
        return new PostgresQuerySpec(String.format("SELECT %s FROM %s", select, enquoter.enquote(this.table)));
    }

    /**
     * Supplies SourceTableDeserializer with the way to create this concrete class; the no-argument
     * constructor passes a null value class.
     */
    public static class Deserializer extends SourceTableDeserializer<PostgresSourceTable> {

        public Deserializer() {
            this(null);
        }

        public Deserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        protected PostgresSourceTable buildSourceTable(CatalogTable table, List<String> columns) {
            return new PostgresSourceTable(table, columns);
        }
    }

}
