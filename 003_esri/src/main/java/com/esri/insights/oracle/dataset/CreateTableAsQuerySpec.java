/*
 * Wraps a SELECT in an Oracle CREATE TABLE ... AS statement and keeps it as a query specification.
 * Parameters and the ad-hoc flag are copied from a base spec. The base's WITH clauses are written
 * into the statement text, so the parent gets an empty withs list and getWiths reports none.
 */
package com.esri.insights.oracle.dataset;

import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class CreateTableAsQuerySpec extends QuerySpecification {

  private CreateTableAsQuerySpec(String createTableSource, List<Object> params, boolean adHoc) {
    super(createTableSource, Collections.emptyList(), params, adHoc);
  }

  @Override
  @JsonProperty("withs")
  public List<String> getWiths() {
    return Collections.emptyList(); // getWiths is already included in super.getTableSource
  }

  public static CreateTableAsQuerySpec newInstance(CatalogTable targetTable, String selectFromSource, QuerySpecification base) {
    return new CreateTableAsQuerySpec(
        createTableSource(targetTable, selectFromSource, base.getWiths()),
        base.getParams(), base.isAdHoc());
  }

  private static String createTableSource(CatalogTable targetTable, String selectFromSource, List<String> withs) {
    String withSql = "";
    // Null or empty withs add no prefix. For withs ["a AS (SELECT 1 FROM dual)"] and select
    // "SELECT * FROM a", the result is CREATE TABLE <enquoted name> AS WITH a AS (SELECT 1 FROM
    // dual)SELECT * FROM a.
    if (withs != null && !withs.isEmpty()) {
      withSql = "WITH " + String.join(",", withs);
    }
    return StringTemplate.format("CREATE TABLE ${tableName} AS ${withSql}${selectFromSource}")
        .put("tableName", IdentifierEnquoterOracle.ENQUOTER.enquote(targetTable))
        .put("withSql", withSql)
        .put("selectFromSource", selectFromSource)
        .build();
  }
}
