/*
 * Keeps a table name and a list of field descriptions, set through an abstract self-typed builder
 * that subclasses complete by implementing self() and build(). The constructor reads the builder's
 * private fields directly, which a nested class allows, and passes both field lists through
 * ListUtils.newList.
 */
package com.esri.insights.api.fileoperations;

import com.esri.insights.api.utils.ListUtils;
import com.google.common.collect.Lists;

import java.util.List;

public class CommonTable implements AutoCloseable {

  private final String tableName;
  private final List<TableField> tableFields;

  public CommonTable(TableBuilder<? extends TableBuilder<?>> tableBuilder) {
    tableName = tableBuilder.tableName;
    tableFields = ListUtils.newList(tableBuilder.tableFields);
  }

  public String getTableName() {
    return tableName;
  }

  public List<TableField> getTableFields() {
    return ListUtils.newList(tableFields);
  }

  /**
   * Nothing to release here, but AutoCloseable lets callers use try-with-resources, and subclasses
   * can override this.
   */
  @Override
  public void close() throws Exception {
  }

  @Override
  public String toString() {
    return "CommonTable{" +
        "tableName='" + tableName + '\'' +
        ", tableFields=" + tableFields +
        '}';
  }

  /**
   * B is the concrete builder type, so withTableName and withTableFields return the subclass
   * through self() and keep its own methods in the chain.
   */
  public static abstract class TableBuilder<B extends TableBuilder<?>> {

    private String tableName = null;
    /**
     * Starts as an empty list, so a build with no withTableFields call gives a table with no
     * fields, while tableName stays null unless it is set.
     */
    private List<TableField> tableFields = Lists.newArrayList();

    public B withTableName(String tableName) {
      this.tableName = tableName;
      return self();
    }

    public B withTableFields(List<TableField> tableFields) {
      this.tableFields = ListUtils.newList(tableFields);
      return self();
    }

    protected abstract B self();

    public abstract CommonTable build();

  }

}
