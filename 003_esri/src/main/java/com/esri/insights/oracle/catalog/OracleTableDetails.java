/*
 * Collects the primary-key column names, the columns and the index descriptions of one Oracle
 * table for the TableDetails getters. Each of the three collections passes through
 * ListUtils.newList when stored and again on every read.
 */
package com.esri.insights.oracle.catalog;

import com.esri.insights.api.catalog.TableDetails;
import com.esri.insights.api.utils.ListUtils;

import java.util.Collection;
import java.util.List;

/**
 * Implements interface for Oracle table details
 */
public class OracleTableDetails implements TableDetails<OracleColumn, OracleIndexInfo> {

  private final Collection<String> primaryKeyFields;
  private final Collection<OracleColumn> columns;
  private final Collection<OracleIndexInfo> indexInfos;

  public OracleTableDetails(Collection<String> primaryKeyFields, Collection<OracleColumn> columns, Collection<OracleIndexInfo> indexInfos) {
    this.primaryKeyFields = ListUtils.newList(primaryKeyFields);
    this.columns = ListUtils.newList(columns);
    this.indexInfos = ListUtils.newList(indexInfos);
  }

  public Collection<String> getKeys() {
    return ListUtils.newList(primaryKeyFields);
  }

  public Collection<OracleIndexInfo> getIndexInfo() {
    return ListUtils.newList(indexInfos);
  }

  /**
   * Unlike getKeys and getIndexInfo, this getter is typed as a List, which the result of
   * ListUtils.newList satisfies.
   */
  public List<OracleColumn> getColumns() {
    return ListUtils.newList(columns);
  }

}
