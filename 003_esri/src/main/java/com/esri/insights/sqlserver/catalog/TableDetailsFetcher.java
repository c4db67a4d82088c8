/*
 * Gathers the catalog details of one table or view: its columns, its primary key and its indexes.
 * fetch first loads the columns through ColumnFetcher and reduces them to a set of catalog ids. It
 * passes that set to both the primary-key lookup and the index query, so keys and indexes are
 * judged only against columns that were actually fetched. Primary keys come from the JDBC
 * DatabaseMetaData of a connection taken from the runner. Indexes come from a query on the SQL
 * Server catalog views, run through the same runner.
 */
package com.esri.insights.sqlserver.catalog;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.catalog.Table;
import com.esri.insights.catalog.CatalogColumn;
import com.esri.insights.catalog.CatalogId;
import com.esri.insights.catalog.CatalogIndexInfo;
import com.esri.insights.catalog.CatalogTableDetails;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sqlserver.IndexInfoMapper;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class TableDetailsFetcher {

  private final SQLRunner runner;
  private final ColumnFetcher columnFetcher;
  /**
   * Supplies the schema and name for every lookup here; ColumnFetcher is built with the same
   * Table, so all three lookups address one object.
   */
  private final Table table;

  public TableDetailsFetcher(SQLRunner runner, Table table) {
    this.runner = runner;
    this.table = table;
    this.columnFetcher = new ColumnFetcher(runner, table);
  }

  public CatalogTableDetails<SqlServerColumn> fetch() {
    List<SqlServerColumn> validColumns = columnFetcher.fetchAll();
    // Keys and indexes are matched by catalog id, not by raw column name, so the filter set is
    // built from getCatalogId().getId().
    Set<String> validIds = validColumns.stream().map(CatalogColumn::getCatalogId).map(CatalogId::getId).collect(Collectors.toSet());
    List<String> keyFields = getPrimaryKeys(validIds);
    Collection<CatalogIndexInfo> indexInfos = getIndexInfos(validIds);
    return new CatalogTableDetails<>(
            keyFields,
            validColumns,
            indexInfos);
  }

  /**
   * Passes a null catalog to getPrimaryKeys, so only schema and table name narrow the search. The
   * runner must be a SQLServerSQLRunner or the cast throws. Try-with-resources closes the
   * connection and the result set, and an SQLException is rethrown through
   * SQLServerSQLRunner.toInsightsException.
   */
  public List<String> getPrimaryKeys(Collection<String> validColumns) {
    try (Connection connection = ((SQLServerSQLRunner) runner).getConnection()) {
      DatabaseMetaData metaData = connection.getMetaData();
      try (ResultSet rs = metaData.getPrimaryKeys(null, table.getSchema(), table.getName())) {
        return buildKeys(rs, validColumns);
      }
    } catch (SQLException e) {
      throw SQLServerSQLRunner.toInsightsException(e);
    }
  }

  /**
   * Returns the key as column ids in result-set order, on an all-or-nothing basis. If any key
   * column is missing from validColumns, the whole key is replaced by an empty list, so callers
   * never get a partial key. For example, key (A, B) with only A fetched gives []. A table without
   * a primary key also gives [].
   */
  private List<String> buildKeys(ResultSet rs, Collection<String> validColumns) throws SQLException {
    List<String> keys = new ArrayList<>();
    while (rs.next()) {
      String column = rs.getString("COLUMN_NAME");
      CatalogId columnId = CatalogId.createColumn(table.getSchema(), table.getName(), column);
      if (!validColumns.contains(columnId.getId())) {
        return Collections.emptyList();
      }
      keys.add(columnId.getId());
    }
    return keys;
  }

  /**
   * Finds each indexed column through the catalog views, with one branch for tables and one for
   * views joined by UNION, which also removes duplicate rows. Spatial indexes are labelled SPATIAL
   * and every other type ATTRIBUTE. IndexInfoMapper receives the table and validColumns and builds
   * the returned collection from the rows.
   */
  public Collection<CatalogIndexInfo> getIndexInfos(Set<String> validColumns) {
    // included columns are skipped, except for index types 5 to 7
    String sql = "SELECT\n" +
            "  I.name as INDEX_NAME,\n" +
            "  CASE I.type_desc\n" +
            "    WHEN 'SPATIAL' THEN 'SPATIAL'\n" +
            "    ELSE 'ATTRIBUTE'\n" +
            "  END AS TYPE,\n" +
            "  col.name AS COLUMN_NAME,\n" +
            "  I.is_unique AS IS_UNIQUE\n" +
            "FROM sys.indexes I\n" +
            "INNER JOIN sys.index_columns ic\n" +
            "  ON I.object_id = ic.object_id\n" +
            "  AND I.index_id = ic.index_id\n" +
            "INNER JOIN sys.columns col\n" +
            "  ON ic.object_id = col.object_id\n" +
            "  AND ic.column_id = col.column_id\n" +
            "INNER JOIN sys.tables t\n" +
            "  ON I.object_id = t.object_id\n" +
            "INNER JOIN sys.schemas s\n" +
            "  ON s.schema_id = t.schema_id\n" +
            "WHERE s.name = ? AND t.name = ? " +
            " AND (ic.is_included_column = 0 OR I.type BETWEEN 5 AND 7)\n" +
            "UNION\n" +
            // this is for views
            "SELECT  I.name as INDEX_NAME,\n" +
            "CASE I.type_desc    WHEN 'SPATIAL' THEN 'SPATIAL' ELSE 'ATTRIBUTE' END AS TYPE,\n" +
            "col.name AS COLUMN_NAME,\n" +
            "I.is_unique AS IS_UNIQUE\n" +
            "FROM sys.indexes I\n" +
            "INNER JOIN sys.index_columns ic\n" +
            "  ON I.object_id = ic.object_id\n" +
            "  AND I.index_id = ic.index_id\n" +
            "INNER JOIN sys.columns col\n" +
            " ON ic.object_id = col.object_id\n" +
            "  AND ic.column_id = col.column_id\n" +
            "INNER JOIN sys.views v\n" +
            "  ON I.object_id = v.object_id\n" +
            "INNER JOIN sys.schemas s\n" +
            "  ON s.schema_id = v.schema_id\n" +
            "WHERE  s.name = ? AND v.name = ? " +
            "AND (ic.is_included_column = 0 OR I.type BETWEEN 5 AND 7)";
    // The four placeholders are bound in order: schema and name for the table branch, then schema
    // and name again for the view branch.
    List<Object> params = new ArrayList<>();
    params.add(table.getSchema());
    params.add(table.getName());
    params.add(table.getSchema());
    params.add(table.getName());
    return runner.query(sql, params, new IndexInfoMapper(table, validColumns), CancellationService.noop());
  }
}
