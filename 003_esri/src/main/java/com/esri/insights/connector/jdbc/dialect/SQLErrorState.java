/*
 * Names categories of SQL errors by a text label. Jackson writes the label through getText and
 * reads it back through fromText, so configuration refers to each state by its label.
 */
package com.esri.insights.connector.jdbc.dialect;

import com.esri.insights.api.Errors;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SQLErrorState {

  INVALID_DATETIME_FORMAT("invalid datetime format"),

  DATETIME_OVERFLOW("datetime overflow"),

  QUERY_CANCELLED("query cancelled"),

  CONNECTION_FAILED("connection failed"),

  CANNOT_CONNECT_NOW("cannot connect now"),

  SSL_CERTIFICATE_INVALID("invalid ssl certificate"),

  GENERIC_SQL_ERROR("generic sql error"),

  PERMISSION_ERROR("permission error");



  private String text;

  SQLErrorState(String text) {
    this.text = text;
  }

  @JsonValue
  public String getText() {
    return this.text;
  }

  @JsonCreator
  public static SQLErrorState fromText(String text) {
    // Matching is exact and case-sensitive; a null or unknown label ends the loop and throws a
    // config-file error.
    for(SQLErrorState clause : SQLErrorState.values()) {
      if (clause.text.equals(text)) {
        return clause;
      }
    }
    throw Errors.INVALID_CONFIG_FILE_SQL_FUNCTIONS.exception("error", "invalid sql error state setting:" + text);
  }

}
