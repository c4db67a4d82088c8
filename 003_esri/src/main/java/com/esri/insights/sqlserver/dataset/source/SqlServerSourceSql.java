/*
 * Binds the generic SQL source to SQL Server under the type name "source-sql-sqlserver", which
 * both SourceType and Jackson use, and passes the query spec, the column list and the optional
 * nested source unchanged to SourceSql.
 */
package com.esri.insights.sqlserver.dataset.source;

import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.analysis.source.SourceType;
import com.esri.insights.jdbc.SourceSql;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

import javax.annotation.Nullable;

@SourceType(name = "source-sql-sqlserver")
@JsonTypeName("source-sql-sqlserver")
public class SqlServerSourceSql extends SourceSql<QuerySpecification> {

    public SqlServerSourceSql(
            @JsonProperty("querySpec") QuerySpecification querySpec,
            @JsonProperty("columns") List<String> columns,
            @Nullable @JsonProperty("source") Source source) {
        super(querySpec, columns, source);
    }

}
