/*
 * Holds the parts of a SQL filter (where clause, declare statements, parameter values and with
 * clauses), set once at construction and read back through getters.
 */
package com.esri.insights.sqlserver.tools.featurelayer;

import com.esri.insights.api.utils.ListUtils;

import java.util.List;

public class SqlFilterParts {


  private final String where;

  private final String declares;

  private final List<Object> params;

  private final String withs;


  public SqlFilterParts(String where, String declares, List<Object> params, String withs) {
    this.where = where;
    this.declares = declares;
    this.params = ListUtils.newList(params);
    this.withs = withs;
  }


  public String getWhere() {
    return where;
  }

  public String getDeclares() {
    return declares;
  }

  /**
   * Like the constructor, this passes the list through ListUtils.newList before returning it.
   */
  public List<Object> getParams() {
    return ListUtils.newList(params);
  }

  public String getWiths() {
    return withs;
  }
}
