/*
 * Represents an Oracle table by its CatalogId, reading the schema and table names from it once at
 * construction; the table name serves as the name and the id string as the id.
 */
package com.esri.insights.oracle.catalog;

import com.esri.insights.api.catalog.Table;
import com.esri.insights.jdbc.CatalogId;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Oracle Table implementation.
 */
public class OracleTable implements Table {

  private final CatalogId id;
  private final String schema;
  private final String table;

  /**
   * Jackson fills the id from the "catalogId" JSON property; a null id throws NullPointerException
   * on the next line.
   */
  public OracleTable(@JsonProperty("catalogId") CatalogId id) {
    this.id = id;
    this.schema = id.getSchema();
    this.table = id.getTable();
  }

  public String getId() {
    return id.getId();
  }

  public String getName() {
    return table;
  }

  public String getSchema() {
    return schema;
  }

}
