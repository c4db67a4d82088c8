package com.esri.insights.sqlserver.catalog;

import com.esri.insights.api.catalog.IndexInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A set of columns of a table that are indexed.
 *
 */
public final class SqlServerIndexInfo implements IndexInfo {

  /**
   * Fields are fixed at build time; later calls on the builder do not change an instance already
   * built.
   */
  private final String name;
  private final boolean isUnique;
  private final List<String> columns;
  private final IndexType indexType;

  private SqlServerIndexInfo(Builder builder) {
    this.name = builder.name;
    this.isUnique = builder.isUnique;
    // Copied so that columns added to the builder after build() do not show up in this instance.
    this.columns = new ArrayList<>(builder.columns);
    this.indexType = builder.indexType;
  }

  @Override
  public IndexType getType() {
    return indexType;
  }

  @Override
  public Collection<String> getColumnIds() {
    // A fresh copy on each call, so callers cannot change the index's column list.
    return new ArrayList<>(columns);
  }

    /**
     * Flag stating whether or not this index is unique.
     *
     * @return indicator of the uniqueness of the indexed columns
     */
    @Override
    public boolean isUnique() {
        return isUnique;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
   * Builder for a {@link SqlServerIndexInfo}.
   */
  public static class Builder {

    private final String name;
    private final boolean isUnique;
    private final List<String> columns;
    private final IndexType indexType;

    /**
     * @param name name of the index
     * @param isUnique indicator of uniqueness
     * @param indexType type of the index
     */
    public Builder(String name, boolean isUnique, IndexType indexType) {
      this.name = name;
      this.isUnique = isUnique;
      this.indexType = indexType;
      this.columns = new ArrayList<>();
    }

    /**
     * @param column id of the column that is being indexed.
     * @return this builder
     */
    public Builder addColumn(String column) {
      this.columns.add(column);
      return this;
    }

    /**
     * Construct a new {@link SqlServerIndexInfo} given all of the provided parameters.
     */
    public SqlServerIndexInfo build() {
      return new SqlServerIndexInfo(this);
    }

  }

}
