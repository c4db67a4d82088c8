/*
 * Static helpers for SQL Server: mapping column type names to field types, making random
 * identifiers and temporary table names, de-duplicating field names, wrapping expressions in
 * parentheses and reading a geometry field's SRID. Generated names get 16 random alphanumeric
 * characters appended. They are then trimmed to the 63-character identifier limit or to a smaller
 * limit chosen by the caller.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.Utils;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.utils.FieldUtils;
import com.esri.insights.api.utils.IdentifierUtils;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public final class SqlServer {
  private static final int SHORT_ID_LENGTH = 16;
  public static final String DEFAULT_IN_PREFIX = "$IN_";
  public static final int MAX_SQLSERVER_IDENTIFIER_LENGTH = 63;

  private SqlServer() {
    //utility
  }

  /**
   * Wraps in round parentheses, not square brackets, so it groups expressions rather than quoting
   * identifiers.
   */
  public static String bracketed(String value) {
    return "(" + value + ")";
  }

  /**
   * Keys are lower-case type names matched exactly; bigint, decimal, numeric and both money types
   * all map to DOUBLE, and tinyint maps to SMALLINT.
   */
  private static final Map<String, FieldType> typeMap = Map.ofEntries(
    new AbstractMap.SimpleEntry<>("tinyint", FieldType.SMALLINT),
    new AbstractMap.SimpleEntry<>("smallint", FieldType.SMALLINT),
    new AbstractMap.SimpleEntry<>("int", FieldType.INT),
    new AbstractMap.SimpleEntry<>("decimal", FieldType.DOUBLE),
    new AbstractMap.SimpleEntry<>("numeric", FieldType.DOUBLE),
    new AbstractMap.SimpleEntry<>("bigint", FieldType.DOUBLE),
    new AbstractMap.SimpleEntry<>("money", FieldType.DOUBLE),
    new AbstractMap.SimpleEntry<>("smallmoney", FieldType.DOUBLE),
    new AbstractMap.SimpleEntry<>("float", FieldType.DOUBLE),
    new AbstractMap.SimpleEntry<>("real", FieldType.SINGLE),
    new AbstractMap.SimpleEntry<>("geometry", FieldType.GEOMETRY),
    new AbstractMap.SimpleEntry<>("geography", FieldType.GEOMETRY),
    new AbstractMap.SimpleEntry<>("datetime", FieldType.TIMESTAMP),
    new AbstractMap.SimpleEntry<>("smalldatetime", FieldType.TIMESTAMP),
    new AbstractMap.SimpleEntry<>("datetime2", FieldType.TIMESTAMP),
    new AbstractMap.SimpleEntry<>("date", FieldType.DATE),
    new AbstractMap.SimpleEntry<>("time", FieldType.TIME),
    new AbstractMap.SimpleEntry<>("char", FieldType.STRING),
    new AbstractMap.SimpleEntry<>("varchar", FieldType.STRING),
    new AbstractMap.SimpleEntry<>("nchar", FieldType.STRING),
    new AbstractMap.SimpleEntry<>("nvarchar", FieldType.STRING),
    new AbstractMap.SimpleEntry<>("uniqueidentifier", FieldType.STRING));

  public static FieldType getFieldType(String dataType) {
    // Returns null for any type not listed, such as bit or text, and for a name in other case,
    // such as INT.
    return typeMap.getOrDefault(dataType, null);
  }

  public static String generateRandomIdentifier(String prefix) {
    String baseName = prefix + Utils.randomAlphanumeric(SHORT_ID_LENGTH);
    return IdentifierUtils.trim(baseName, MAX_SQLSERVER_IDENTIFIER_LENGTH);
  }

  public static CatalogTable generateRandomTable(SQLServerSQLRunner sqlRunner, String prefix) {
    return generateRandomTable(sqlRunner, prefix, MAX_SQLSERVER_IDENTIFIER_LENGTH);
  }

  public static CatalogTable generateRandomTable(SQLServerSQLRunner sqlRunner, String prefix, int maxLength) {
    // A negative maxLength counts down from 63: -10 gives 53, while -63 or -70 give 0 or less and
    // are rejected below, as is a maxLength of 0.
    if (maxLength < 0) {
      maxLength = MAX_SQLSERVER_IDENTIFIER_LENGTH - Math.abs(maxLength);
    }
    if (maxLength <= 0) {
      throw new IllegalArgumentException("Effective max length must be greater than 0");
    }
    // The name is $IN_, then the caller's prefix, then 16 random characters, and the table is
    // placed in the runner's schema.
    String baseName = DEFAULT_IN_PREFIX + prefix + Utils.randomAlphanumeric(SHORT_ID_LENGTH);
    String tableName = IdentifierUtils.trim(baseName, maxLength);
    return new CatalogTable(sqlRunner.getSchema(), tableName);
  }

  public static String getValidFieldName(String fieldName, Collection<String> otherNames) {
    // The candidate and the existing names are all lower-cased first, so Name and name count as a
    // clash.
    return FieldUtils.getUniqueName(fieldName.toLowerCase(Locale.ENGLISH),
                                    otherNames.stream().map(s -> s.toLowerCase(Locale.ENGLISH)).collect(Collectors.toSet()),
                                    MAX_SQLSERVER_IDENTIFIER_LENGTH);
  }

  public static int getSrid(SqlServerField geometryField) {
    // Delegates to getDatabaseSRID of the field extent's spatial reference, so the result is the
    // SDE id, wkid or latest wkid in that order, or 0.
    return geometryField.getExtent().getSpatialReference().getDatabaseSRID();
  }

}
