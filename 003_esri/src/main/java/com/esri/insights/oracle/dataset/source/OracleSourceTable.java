/*
 * Represents an Oracle catalog table as a source. Jackson reads it through the nested
 * Deserializer, and getQuerySpec turns the table into a query spec that selects every column from
 * the quoted table name.
 */
package com.esri.insights.oracle.dataset.source;

import com.esri.insights.api.analysis.source.SourceType;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.jdbc.SourceTable;
import com.esri.insights.jdbc.SourceTableDeserializer;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

@SourceType(name = "source-table-oracle")
@JsonTypeName("source-table-oracle")
@JsonDeserialize(using = OracleSourceTable.Deserializer.class)
public class OracleSourceTable extends SourceTable<QuerySpecification> {

  @JsonCreator
  public OracleSourceTable(@JsonProperty("table") CatalogTable table,
                           @JsonProperty("columns") List<String> columns) {
    super(table, columns);
  }

  @Override
  @JsonIgnore
  public QuerySpecification getQuerySpec(IdentifierEnquoter enquoter) {
    // The spec has no withs or params and is not ad hoc; the columns list plays no part here, and
    // quoting the table name is left to the enquoter passed in.
    return QuerySpecification.newInstance(String.format("SELECT * FROM %s", enquoter.enquote(table)));
  }

  /**
   * Named in the class's JsonDeserialize annotation, so Jackson uses it rather than the
   * JsonCreator constructor; buildSourceTable makes the result an OracleSourceTable built from the
   * parsed table and columns.
   */
  public static class Deserializer extends SourceTableDeserializer<OracleSourceTable> {

    public Deserializer() {
      this(null);
    }

    public Deserializer(Class<?> vc) {
      super(vc);
    }

    @Override
    protected OracleSourceTable buildSourceTable(CatalogTable table, List<String> columns) {
      return new OracleSourceTable(table, columns);
    }
  }
}
