/*
 * Geometry output formats read from configuration by fromString, which matches constant names
 * ignoring case, so "hex" gives HEX, and rejects anything else.
 */
package com.esri.insights.connector.jdbc.dialect;

import com.esri.insights.api.Errors;
import com.fasterxml.jackson.annotation.JsonCreator;

public enum SQLFunctionGeometryOutputType {

  BYTES,

  HEX;

  @JsonCreator
  public static SQLFunctionGeometryOutputType fromString(String text) {
    for (SQLFunctionGeometryOutputType type : values()) {
      if (type.name().equalsIgnoreCase(text)) {
        return type;
      }
    }
    throw Errors.INVALID_CONFIG_FILE_SQL_FUNCTIONS.exception("error", "invalid geometry out type:" + text);
  }
}
