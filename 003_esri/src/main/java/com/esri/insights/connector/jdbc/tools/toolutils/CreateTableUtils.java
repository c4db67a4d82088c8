/*
 * Builds a CREATE TABLE statement from the dialect's template, mapping each field's type to the
 * dialect's column type and adding a primary key clause when key fields are given.
 */
package com.esri.insights.connector.jdbc.tools.toolutils;

import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.connector.jdbc.dialect.SQLClause;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLParameterType;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

public final class CreateTableUtils {
  private CreateTableUtils() {
  }

  /**
   * With no key fields the primary key part stays empty and the table has no primary key.
   * Otherwise, keys a and b produce ", PRIMARY KEY (a,b)" with dialect quoting.
   */
  public static String createTableSql(SQLDialect dialect, CatalogTable targetTable, Collection<? extends InternalField> fields, Collection<String> keyFields) {
    String primaryKeySql = "";
    if (!keyFields.isEmpty()) {
      primaryKeySql = String.format(", PRIMARY KEY (%s)",
        keyFields.stream().map(dialect::enquote).collect(Collectors.joining(",")));
    }
    // Each column is written as its quoted internal name followed by the dialect's column type for
    // the field's converted parameter type.
    return dialect.createSql(SQLClause.CREATE_TABLE,
      Map.of(
        "name", dialect.enquote(targetTable),
        "columns", fields.stream().map(f -> String.format("%s %s", dialect.enquote(f.getInternalName()), dialect.getColumnTypes().get(SQLParameterType.fromEsriType(f.getType())))).collect(Collectors.joining(",")),
        "primaryKeys", primaryKeySql));
  }
}
