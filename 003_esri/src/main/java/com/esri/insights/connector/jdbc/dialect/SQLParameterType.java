/*
 * Lists the SQL parameter types used by dialect SQL function definitions and converts between them
 * and other forms. Jackson reads and writes each constant under its own name, and `fromString` is
 * its creator, so it accepts any letter case when reading. The field-type mapping feeds both a
 * throwing and an optional lookup, and `findMissingTypes` checks that a dialect declares a column
 * type for each parameter type it must support.
 */
package com.esri.insights.connector.jdbc.dialect;

import com.esri.insights.api.Errors;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public enum SQLParameterType {
  @JsonProperty(value = "INTEGER") INTEGER,
  @JsonProperty(value = "BIGINT") BIGINT,
  @JsonProperty(value = "FLOAT") FLOAT,
  @JsonProperty(value = "FIXED") FIXED,
  @JsonProperty(value = "STRING") STRING,
  @JsonProperty(value = "DATE") DATE,
  @JsonProperty(value = "TIME") TIME,
  @JsonProperty(value = "TIMESTAMP") TIMESTAMP,
  @JsonProperty(value = "BOOLEAN") BOOLEAN,
  @JsonProperty(value = "GEOMETRY") GEOMETRY,
  @JsonProperty(value = "GEOGRAPHY") GEOGRAPHY;

  /**
   * Returns one "ColumnType:NAME" entry per required type that has no key in the dialect's
   * column-type map. BOOLEAN and GEOGRAPHY are never reported. For example, a dialect lacking
   * FIXED and GEOGRAPHY yields just ["ColumnType:FIXED"], and an empty list means every required
   * type is present.
   */
  public static List<String> findMissingTypes(SQLDialect dialect) {
    List<String> missing = new ArrayList<>();
    List<SQLParameterType> excludedTypes = List.of(BOOLEAN, GEOGRAPHY);
    Map<SQLParameterType, String> types = dialect.getColumnTypes();
    for (var type : SQLParameterType.values()) {
      if (!types.containsKey(type) && !excludedTypes.contains(type)) {
        missing.add("ColumnType:" + type.name());
      }
    }
    return missing;
  }

  @JsonCreator
  public static SQLParameterType fromString(String text) {
    for (var type : SQLParameterType.values()) {
      if (type.name().equalsIgnoreCase(text)) {
        return type;
      }
    }
    throw Errors.INVALID_CONFIG_FILE_SQL_FUNCTIONS.exception("error", "invalid parameter type:" + text);
  }

  public static SQLParameterType fromEsriType(FieldType type) {
    return optionalFromEsriType(type).orElseThrow(() -> InsightsException.unknown("unable to find a matching SQLFunction parameter type"));
  }

  /**
   * A null field type falls through to empty. BIGINT, FIXED, BOOLEAN and GEOGRAPHY are never
   * returned, because no field type maps to them here.
   */
  public static Optional<SQLParameterType> optionalFromEsriType(FieldType type) {

    SQLParameterType result = null;

    if (type == FieldType.STRING) {
      result = STRING;
    }

    else if (type == FieldType.INT || type == FieldType.OID || type == FieldType.SMALLINT) {
      result = INTEGER;
    }

    else if (type == FieldType.DOUBLE || type == FieldType.SINGLE) {
      result = FLOAT;
    }

    else if (type == FieldType.DATE) {
      result = DATE;
    }

    else if (type == FieldType.TIMESTAMP) {
      result = TIMESTAMP;
    }

    else if (type == FieldType.TIME) {
      result = TIME;
    }

    else if (type == FieldType.GEOMETRY) {
      result = GEOMETRY;
    }

    else {
      return Optional.empty();
    }

    return Optional.of(result);
  }
}
