/*
 * Lets the JDBC connector read a SQL-based source from JSON under the "source-sql-jdbc" type name.
 * Its query spec, column list and inner source go straight to the generic SourceSql base.
 */
package com.esri.insights.connector.jdbc.dataset.source;

import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.analysis.source.SourceType;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.jdbc.SourceSql;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

/**
 * With NON_EMPTY, null or empty values, such as an empty columns list, are left out when the
 * source is written back to JSON.
 */
@SourceType(
    name = "source-sql-jdbc"
)
@JsonTypeName("source-sql-jdbc")
@JsonInclude(
    value = JsonInclude.Include.NON_EMPTY
)
public class SourceSqlJDBC extends SourceSql<QuerySpecification>
{
    public SourceSqlJDBC(
        @JsonProperty("querySpec") final QuerySpecification querySpec,
        @JsonProperty("columns") final List<String> columns,
        @JsonProperty("source") final Source source
    )
    {
        super(querySpec, columns, source);
    }
}
