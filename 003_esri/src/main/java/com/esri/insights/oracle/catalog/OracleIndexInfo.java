/*
 * Holds the description of one Oracle index (its type, column names, uniqueness flag and name),
 * fixed at construction and read back through the IndexInfo getters.
 */
package com.esri.insights.oracle.catalog;

import com.esri.insights.api.catalog.IndexInfo;
import com.esri.insights.api.utils.ListUtils;

import java.util.Collection;

/**
 * Oracle index info implementation.
 */
public class OracleIndexInfo implements IndexInfo {

  private final IndexType indexType;
  private final Collection<String> fields;
  private final boolean isUnique;
  private final String name;

  public OracleIndexInfo(IndexType indexType, Collection<String> fields, boolean isUnique, String name) {
    this.indexType = indexType;
    // Column names pass through ListUtils.newList both when stored here and again each time
    // getColumnIds reads them.
    this.fields = ListUtils.newList(fields);
    this.isUnique = isUnique;
    this.name = name;
  }

  public IndexType getType() {
    return indexType;
  }

  public Collection<String> getColumnIds() {
    return ListUtils.newList(fields);
  }

  public boolean isUnique() {
    return isUnique;
  }

  public String getName() {
    return name;
  }
}
