/*
 * Immutable description of an index: its type, uniqueness, name and the column ids it covers.
 */
package com.esri.insights.catalog;

import com.esri.insights.api.catalog.IndexInfo;
import com.esri.insights.api.utils.ListUtils;

import java.util.Collection;

public class CatalogIndexInfo implements IndexInfo {

  private final IndexType indexType;
  private final Collection<String> fields;
  private final boolean isUnique;
  private final String name;

  public CatalogIndexInfo(IndexType indexType, Collection<String> fields,
      boolean isUnique, String name) {
    this.indexType = indexType;
    // A null field collection becomes an empty list. This copy, plus a fresh copy on each
    // getColumnIds call, keeps callers from changing the stored ids.
    this.fields = ListUtils.newList(fields);
    this.isUnique = isUnique;
    this.name = name;
  }

  @Override
  public IndexType getType() {
    return indexType;
  }

  @Override
  public Collection<String> getColumnIds() {
    return ListUtils.newList(fields);
  }

  @Override
  public boolean isUnique() {
    return isUnique;
  }

  @Override
  public String getName() {
    return name;
  }
}
