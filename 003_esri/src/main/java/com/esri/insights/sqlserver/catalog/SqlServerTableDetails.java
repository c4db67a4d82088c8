package com.esri.insights.sqlserver.catalog;

import com.esri.insights.api.catalog.TableDetails;
import com.esri.insights.api.utils.ListUtils;

import java.util.Collection;
import java.util.List;

/**
 * A class to represent all of the details of a table.
 */
public class SqlServerTableDetails implements TableDetails<SqlServerColumn, SqlServerIndexInfo> {

  private final Collection<String> primaryKeyFields;
  private final Collection<SqlServerColumn> columns;
  private final Collection<SqlServerIndexInfo> indexInfos;

  /**
   * SqlServer SqlServerTableDetails result.
   *
   * @param primaryKeyFields  the primary keys of the table
   * @param columns           the columns of the table
   * @param indexInfos        information about the indexes on the table
   */
  public SqlServerTableDetails(Collection<String> primaryKeyFields, Collection<SqlServerColumn> columns,
      Collection<SqlServerIndexInfo> indexInfos) {
    // Each input is copied, and each getter returns a new copy, so neither the caller's
    // collections nor the returned ones share state with this object.
    this.primaryKeyFields = ListUtils.newList(primaryKeyFields);
    this.columns = ListUtils.newList(columns);
    this.indexInfos = ListUtils.newList(indexInfos);
  }

  @Override
  public Collection<String> getKeys() {
    return ListUtils.newList(primaryKeyFields);
  }

  @Override
  public Collection<SqlServerIndexInfo> getIndexInfo() {
    return ListUtils.newList(indexInfos);
  }

  @Override
  public List<SqlServerColumn> getColumns() {
    return ListUtils.newList(columns);
  }
}
