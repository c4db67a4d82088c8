/*
 * Lists the columns of one table with their type, nullability, coded value domain and, for
 * geometry columns, spatial metadata. It queries INFORMATION_SCHEMA.COLUMNS for the table and
 * hands the rows to ColumnMapper. ColumnMapper uses the two metadata fetchers created here over
 * the same runner.
 */
package com.esri.insights.sqlserver.catalog;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sqlserver.db.DBUtils;
import com.google.common.collect.Lists;

import java.util.List;

public class ColumnFetcher {
  private final SQLRunner runner;
  private final GeometryColumnMetadataFetcher geometryColumnMetadataFetcher;
  private final AttributeDomainMetadataFetcher attributeDomainMetadataFetcher;
  private final Table table;

  public ColumnFetcher(SQLRunner runner,
                       Table table) {
    this.table = table;
    this.runner = runner;
    this.geometryColumnMetadataFetcher = new GeometryColumnMetadataFetcher(runner);
    this.attributeDomainMetadataFetcher = new AttributeDomainMetadataFetcher(runner);
  }

  public List<SqlServerColumn> fetchAll() {
    boolean hasSDETables = DBUtils.hasRequiredSDETables(this.runner);
    // The SDE tables schema is looked up only when the required SDE tables exist. Otherwise it
    // stays null, and the mapper skips domain lookups.
    String sdeTableSchema = hasSDETables ? DBUtils.schemaOfSDETables(this.runner) : null;

    String sql = "SELECT "
        + "  TABLE_CATALOG, "
        + "  TABLE_SCHEMA, "
        + "  TABLE_NAME, "
        + "  COLUMN_NAME, "
        + "  DATA_TYPE, "
        + "  IS_NULLABLE "
        + "FROM INFORMATION_SCHEMA.COLUMNS t "
        + "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ";

    // Schema and table name are bound as parameters, and each call runs every query again.
    return  this.runner.query(sql, Lists.newArrayList(table.getSchema(), table.getName()),
        new ColumnMapper(hasSDETables, sdeTableSchema,geometryColumnMetadataFetcher, attributeDomainMetadataFetcher), CancellationService.noop());
  }
}
