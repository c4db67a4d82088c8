/*
 * Dialect versions, each with an integer order; V2022_1 has 2.
 */
package com.esri.insights.connector.jdbc.dialect;

public enum SQLDialectVersion {

  V2022_1(2),
  PREVIEW(1);

  private final int order;

  SQLDialectVersion(int order) {
    this.order = order;
  }

}
