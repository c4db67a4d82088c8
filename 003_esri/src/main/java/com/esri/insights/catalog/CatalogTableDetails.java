/*
 * Holds a table's key field names, columns and index details behind the TableDetails interface,
 * and indexes the columns by id for direct lookup. The id map is filled once in the constructor
 * from the stored column list, so it always matches what getColumns returns.
 */
package com.esri.insights.catalog;

import com.esri.insights.api.catalog.TableDetails;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.esri.insights.api.utils.ListUtils.newList;

public class CatalogTableDetails<C extends CatalogColumn> implements TableDetails<C> {

  private final Collection<String> primaryKeyFields;
  private final List<C> columns;
  private final Collection<CatalogIndexInfo> indexInfos;
  /**
   * Filled only in the constructor. If two columns share an id, the later column in the input
   * order replaces the earlier one here, while getColumns still lists both.
   */
  private final Map<String, CatalogColumn> idToColumn = new HashMap<>();

  public CatalogTableDetails(Collection<String> primaryKeyFields,
                             Collection<C> columns,
                             Collection<CatalogIndexInfo> indexInfos) {
    this.primaryKeyFields = newList(primaryKeyFields);
    this.columns = newList(columns);
    this.indexInfos = newList(indexInfos);
    this.columns.forEach(column -> idToColumn.put(column.getId(), column));
  }

  @Override
  public Collection<String> getKeys() {
    return newList(primaryKeyFields);
  }

  @Override
  public Collection<CatalogIndexInfo> getIndexInfo() {
    return newList(indexInfos);
  }

  @Override
  public List<C> getColumns() {
    return newList(columns);
  }

  /**
   * Returns null when no column has this id.
   */
  public CatalogColumn getColumn(String id) {
    return idToColumn.get(id);
  }
}
