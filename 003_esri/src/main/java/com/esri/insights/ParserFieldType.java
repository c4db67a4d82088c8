/*
 * Describes the column types produced by the parser and converts each to an Esri FieldType and,
 * where one applies, a Role.
 */
package com.esri.insights;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.analysis.Role;

public enum ParserFieldType {
  TEXT,
  INTEGER,
  BIGINT,
  FLOAT,
  OID,
  DATETIME,
  DATE,
  TIME,
  PERCENTAGE;

  public boolean isNumeric() {
    switch (this) {
      case INTEGER:
      case BIGINT:
      case FLOAT:
      case OID:
      case PERCENTAGE:
        return true;
      default:
        return false;
    }
  }

  /**
   * Matches the types that toEsriType maps to DOUBLE. INTEGER and OID are numeric but not double,
   * so they keep integer representations.
   */
  public boolean isDouble() {
    switch (this) {
      case BIGINT:
      case FLOAT:
      case PERCENTAGE:
        return true;
      default:
        return false;
    }
  }

  public boolean isDateTime() {
    switch (this) {
      case DATETIME:
      case DATE:
      case TIME:
        return true;
      default:
        return false;
    }
  }

  public Role toEsriRole() {
    // A null result means the field gets no role. Only PERCENTAGE is marked as a ratio.
    return this == PERCENTAGE ? Role.RATIO : null;
  }

  public FieldType toEsriType() {
    final FieldType fieldType;
    switch (this) {
      case INTEGER:
        fieldType = FieldType.INT;
        break;
      case BIGINT:
      case FLOAT:
      case PERCENTAGE:
        fieldType = FieldType.DOUBLE;
        break;
      case OID:
        fieldType = FieldType.OID;
        break;
      case DATETIME:
        fieldType = FieldType.TIMESTAMP;
        break;
      case DATE:
        fieldType = FieldType.DATE;
        break;
      case TIME:
        fieldType = FieldType.TIME;
        break;
      // TEXT, and any constant not listed above, maps to STRING.
      default:
        fieldType = FieldType.STRING;
        break;
    }
    return fieldType;
  }
}
