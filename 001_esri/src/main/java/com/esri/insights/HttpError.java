/*
 * Error body for the REST API: an HTTP status code, an optional subcode and a message. Each is
 * exposed to JSON only under the RestApi.Visible view.
 */
package com.esri.insights;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonView;

import javax.annotation.Nullable;

public class HttpError {

  private final Integer subcode;
  private final String message;
  private final int code;

  public HttpError(int code, @Nullable Integer subcode, String message) {
    this.code = code;
    this.subcode = subcode;
    this.message = message;
  }

  @JsonView(RestApi.Visible.class)
  public Integer getSubcode() {
    return subcode;
  }

  @JsonView(RestApi.Visible.class)
  public String getMessage() {
    return message;
  }

  @JsonView(RestApi.Visible.class)
  public int getCode() {
    return code;
  }
}
