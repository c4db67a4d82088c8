/*
 * Wraps a SQL connection behind a small interface covering statements, where-clause validation,
 * autocommit, string arrays and access to the underlying java.sql.Connection.
 */
package com.esri.insights.workspace;

import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public interface Connection extends AutoCloseable {
  PreparedStatement prepareStatement(String s) throws SQLException;

  Statement createStatement() throws SQLException;

  String validateSqlWhereClause(String whereClause) throws SQLException;

  void setAutocommit(boolean autocommit) throws SQLException;

  Array createStringArrayOf(List<String> value) throws SQLException;

  java.sql.Connection getInternalConnection();

  /**
   * Declared without a throws clause, so try-with-resources over this type needs no catch for
   * checked exceptions.
   */
  @Override
  void close();
}
