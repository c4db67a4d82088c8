/*
 * Lists the three temporal formats accepted in JSON and maps each one, through getFieldType, onto
 * the FieldType constant with the same name.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.fasterxml.jackson.annotation.JsonProperty;

public enum Format {

  @JsonProperty("TIMESTAMP")
  TIMESTAMP,
  @JsonProperty("DATE")
  DATE,
  @JsonProperty("TIME")
  TIME;

  public FieldType getFieldType() {
    final FieldType fieldType;
    switch (this) {
      case TIMESTAMP:
        fieldType = FieldType.TIMESTAMP;
        break;
      case TIME:
        fieldType = FieldType.TIME;
        break;
      case DATE:
        fieldType = FieldType.DATE;
        break;
      // Cannot be reached by the three declared constants; it covers any constant without a case
      // and lets the compiler treat fieldType as always assigned.
      default:
        throw InsightsException.unknown("unknown field type : " + this);
    }
    return fieldType;
  }
}
