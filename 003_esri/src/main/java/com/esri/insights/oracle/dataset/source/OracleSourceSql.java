/*
 * Registers an SQL-backed Oracle source as source-sql-oracle for JSON and the source registry,
 * with all behaviour from SourceSql over QuerySpecification.
 */
package com.esri.insights.oracle.dataset.source;

import com.esri.insights.api.analysis.source.Source;
import com.esri.insights.api.analysis.source.SourceType;
import com.esri.insights.jdbc.SourceSql;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

import javax.annotation.Nullable;

@SourceType(name = "source-sql-oracle")
@JsonTypeName("source-sql-oracle")
public class OracleSourceSql extends SourceSql<QuerySpecification> {

  /**
   * The source property may be absent or null; it goes to SourceSql as given, along with the query
   * spec and columns.
   */
  public OracleSourceSql(@JsonProperty("querySpec") QuerySpecification querySpec,
                         @JsonProperty("columns") List<String> columns,
                         @Nullable @JsonProperty("source") Source source) {
    super(querySpec, columns, source);
  }
}
