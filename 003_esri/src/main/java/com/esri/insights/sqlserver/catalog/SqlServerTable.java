/*
 * Adapts a CatalogId into a Table, copying its schema and table name at construction; Jackson can
 * build it from a "catalogId" property.
 */
package com.esri.insights.sqlserver.catalog;

import com.esri.insights.api.catalog.Table;
import com.esri.insights.jdbc.CatalogId;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SqlServerTable implements Table {

  private final String table;
  private final String schema;
  private final CatalogId id;

  /**
   * A null id throws NullPointerException here.
   */
  public SqlServerTable(@JsonProperty("catalogId") CatalogId id) {
    this.id = id;
    this.schema = id.getSchema();
    this.table = id.getTable();
  }

  @Override
  public String getId() {
    return id.getId();
  }

  /**
   * Returns the same string as getId.
   */
  @Override public String getCatalogId() {
    return id.getId();
  }

  @Override public String getName() {
    return table;
  }

  @Override public String getSchema() {
    return schema;
  }

}
