/*
 * Table source for the JDBC connector. It is built from JSON as a catalog table plus a column
 * list, and it turns the table into a query spec that selects every column.
 */
package com.esri.insights.connector.jdbc.dataset.source;

import com.esri.insights.api.analysis.source.SourceType;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.jdbc.SourceTable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

@SourceType(
    name = "source-table-jdbc"
)
@JsonTypeName("source-table-jdbc")
@JsonInclude(
    value = JsonInclude.Include.NON_EMPTY
)
public class SourceTableJDBC extends SourceTable<QuerySpecification>
{
    public SourceTableJDBC(
        @JsonProperty("table") final CatalogTable table,
        @JsonProperty("columns") final List<String> columns)
    {
        super(table, columns);
    }

    /**
     * JsonIgnore keeps this derived query out of the JSON. The enquoter supplies the dialect's
     * quoting for the table name, and the result is always SELECT * regardless of the columns list
     * passed in.
     */
    @Override
    @JsonIgnore
    public QuerySpecification getQuerySpec(IdentifierEnquoter enquoter)
    {
        return QuerySpecification.newInstance(String.format("SELECT * FROM %s", enquoter.enquote(table)));
    }
}
