/*
 * Pairs a PostgreSQL query with its column list as a source, registered as source-sql-postgres for
 * JSON and source lookup; all other behaviour is inherited from SourceSql.
 */
package com.esri.insights.connectors.postgresql.base.dataset.source;

import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.analysis.source.SourceType;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.jdbc.SourceSql;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

import javax.annotation.Nullable;

@SourceType(name = "source-sql-postgres")
@JsonTypeName("source-sql-postgres")
public class PostgresSourceSql extends SourceSql<PostgresQuerySpec> {

    public PostgresSourceSql(
            @JsonProperty("querySpec") PostgresQuerySpec querySpec,
            @JsonProperty("columns") List<String> columns,
            @Nullable @JsonProperty("source") Source source) {
        // source is optional and reaches SourceSql as null when the JSON leaves it out.
        super(querySpec, columns, source);
    }

}
