/*
 * Holds a warning as a numeric code, a message and a map of extra parameters. It is serialised in
 * the visible REST view and compared by all three values.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Map;
import java.util.Objects;

public class Warning {
  private final int code;
  private final String message;

  private final Map<String, Object> params;

  public Warning(
      @JsonProperty(
          "code")
      int code,

      @JsonProperty(
          "message")
      String message,

      @JsonProperty(
          "params")
      Map<String, Object> params) {

    this.code = code;
    this.message = message;
    // Both the constructor and getParams go through ListUtils.newMap, so callers get that helper's
    // map rather than this field.
    this.params = ListUtils.newMap(params);
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty(
      "code")
  public int getCode() {
    return code;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty(
      "message")
  public String getMessage() {
    return message;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty(
      "params")
  public Map<String, Object> getParams() {
    return ListUtils.newMap(params);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing with getClass rather than instanceof means a subclass instance never equals a
    // plain Warning, even with the same values.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    final Warning warning = (Warning) o;

    return getCode() == warning.getCode()
        && Objects.equals(getMessage(), warning.getMessage())
        && Objects.equals(getParams(), warning.getParams());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getCode(), getMessage(), getParams());
  }
}
