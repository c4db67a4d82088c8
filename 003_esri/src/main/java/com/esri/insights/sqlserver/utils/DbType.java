package com.esri.insights.sqlserver.utils;

import com.esri.insights.api.FieldType;

import java.sql.Types;

/**
 * Represents supported SqlServer column types.
 */
public enum DbType {

  /**
   * Precision and scale are the values passed with inserts, with 0 where the JDBC type takes
   * neither. MAX_TEXT uses Integer.MAX_VALUE as its precision.
   */
  INT("INT", Types.INTEGER, 0, 0),
  NUMERIC("NUMERIC(38,8)", Types.DOUBLE, 38, 8),
  TEXT("NVARCHAR(4000)", Types.NVARCHAR, 4000, 0),
  MAX_TEXT("NVARCHAR(MAX)", Types.NVARCHAR, Integer.MAX_VALUE, 0),
  TIMESTAMP("DATETIME2", Types.TIMESTAMP, 0, 7),
  DATE("DATE", Types.DATE, 10, 0),
  TIME("TIME", Types.TIME, 16,7),
  GEOMETRY("GEOMETRY", Types.VARBINARY, 0, 0),
  GEOGRAPHY("GEOGRAPHY", Types.VARBINARY, 0, 0);

  /**
   * Strings longer than this many characters map to NVARCHAR(MAX) instead of NVARCHAR(4000).
   */
  public static final int MAX_INDEXED_CHARS_IN_STRING = 4000;

  private final String type;

  /*
   * The jdbc type as well as precision and scale required for insertions.
   * When jdbc type doesn't have precision and scale they are set to 0 and 0 respectively
   */
  private final int jdbcType;
  private final int precision;
  private final int scale;

  DbType(String type, int jdbcType, int precision, int scale) {
    this.type = type;
    this.jdbcType = jdbcType;
    this.precision = precision;
    this.scale = scale;
  }

  public int getJdbcInsertionType() {
    return jdbcType;
  }

  public int getJdbcInsertionPrecision() {
    return precision;
  }

  public int getJdbcInsertionScale() {
    return scale;
  }

  /**
   * Retrieves {@code DbType} corresponding to {@code fieldType} and {@code useGeography} flag.
   *
   * @param fieldType         fieldType
   * @param useGeography      If true returns {@code DbType.GEOGRAPHY} when {@code fieldType}
   *                          is {@code FieldType.GEOMETRY}. It returns {@code DbType.GEOMETRY} otherwise.
   * @return SqlServer db type corresponding to {@code fieldType}
   */
  public static DbType fromFieldType(final FieldType fieldType, final boolean useGeography) {
    // A length of 0 never exceeds the limit, so strings always map to TEXT here.
    return fromFieldType(fieldType, useGeography, 0);
  }
  /**
   *  Retrieves {@code DbType} corresponding to {@code fieldType} and {@code useGeography} flag.
   * @param fieldType             field type
   * @param useGeography          If true returns {@code DbType.GEOGRAPHY} when
   *                              {@code fieldType} is {@code FieldType.GEOMETRY}. It returns {@code DbType.GEOMETRY}
   *                              otherwise.
   * @param length                the maximum length of the data (for string type)
   * @return SqlServer db type corresponding to {@code fieldType}
   */
  public static DbType fromFieldType(final FieldType fieldType, final boolean useGeography, final Integer length) {
    DbType  dbType;
    if (fieldType.isInteger()) {
      dbType =INT;
    } else if (fieldType.isFloatingPoint()) {
      dbType =NUMERIC;
    } else if (fieldType == FieldType.TIMESTAMP) {
      dbType =TIMESTAMP;
    } else if (fieldType == FieldType.DATE) {
      dbType =DATE;
    } else if (fieldType == FieldType.TIME) {
      dbType =TIME;
    } else if (fieldType == FieldType.GEOMETRY) {
      dbType =useGeography ? GEOGRAPHY : GEOMETRY;
    } else if (fieldType == FieldType.STRING) {
      // A null length, or one of 4000 or less, gives TEXT. A length of 4001 or more gives
      // MAX_TEXT.
      dbType =( (length != null) && (length > MAX_INDEXED_CHARS_IN_STRING) )? MAX_TEXT : TEXT;
    } else {
      // Any other field type falls back to NVARCHAR(4000). A null fieldType throws at the first
      // check.
      dbType =TEXT;
    }

    return dbType;

  }

  public static boolean isGeo(final DbType type) {
    return type == DbType.GEOMETRY || type == DbType.GEOGRAPHY;
  }

  @Override
  public String toString() {
    // Returns the SQL type text, for example "NUMERIC(38,8)", not the constant name.
    return type;
  }
}
