/*
 * Error value with an int code, an optional subcode, a message and an optional parameter map. It
 * is written to JSON as code, subcode, message and params under the RestApi.Visible view. The
 * parameter map is passed through ListUtils.newMap both when it is stored and when it is read.
 */
package com.esri.insights;

import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Map;

import javax.annotation.Nullable;

public class HttpError {

  /**
   * Boxed so that a subcode can be absent (null), unlike the primitive code.
   */
  private final Integer subcode;
  private final String message;
  private final int code;

  private final Map<String, Object> parameters;

  public HttpError(int code, @Nullable Integer subcode, String message, @Nullable Map<String, Object> parameters) {

    this.code = code;
    this.subcode = subcode;
    this.message = message;
    this.parameters = ListUtils.newMap(parameters);
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("subcode")
  public Integer getSubcode() {
    return subcode;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("message")
  public String getMessage() {
    return message;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("code")
  public int getCode() {
    return code;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("params")
  public Map<String, Object> getParameters() {
    return ListUtils.newMap(parameters);
  }

}
