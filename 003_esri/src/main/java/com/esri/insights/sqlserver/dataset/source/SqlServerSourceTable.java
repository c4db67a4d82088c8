/*
 * Represents a whole SQL Server table as a source, registered as "source-table-sqlserver" for both
 * SourceType and Jackson. Its query spec selects every column of the table, with the table name
 * quoted by the enquoter passed in. JSON is read through the nested Deserializer, whose only SQL
 * Server step is building this class from the parsed table and columns.
 */
package com.esri.insights.sqlserver.dataset.source;

import com.esri.insights.api.analysis.source.SourceType;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.jdbc.SourceTable;
import com.esri.insights.jdbc.SourceTableDeserializer;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@SourceType(name = "source-table-sqlserver")
@JsonTypeName("source-table-sqlserver")
@JsonDeserialize(using = SqlServerSourceTable.Deserializer.class)
public class SqlServerSourceTable extends SourceTable<QuerySpecification> {

    @JsonCreator
    public SqlServerSourceTable(
            @JsonProperty("table") CatalogTable table,
            @JsonProperty("columns") List<String> columns) {
        super(table, columns);
    }

    @Override
    @JsonIgnore
    public QuerySpecification getQuerySpec(IdentifierEnquoter enquoter) {
        // The SQL always uses SELECT *, and the stored columns list is not applied here, so the
        // spec returns every column the table has.
        return QuerySpecification.newInstance(String.format("SELECT * FROM %s", enquoter.enquote(this.table)));
    }

    public static class Deserializer extends SourceTableDeserializer<SqlServerSourceTable> {

        public Deserializer() {
            // Jackson needs a no-argument constructor, and this one delegates with a null value
            // class.
            this(null);
        }

        public Deserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        protected SqlServerSourceTable buildSourceTable(CatalogTable table, List<String> columns) {
            return new SqlServerSourceTable(table, columns);
        }
    }

}
