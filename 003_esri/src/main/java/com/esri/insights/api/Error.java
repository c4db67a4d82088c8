/*
 * Error payload of a numeric code, a message and a params map. All three are exposed as JSON
 * properties in the RestApi.Visible view. NON_EMPTY inclusion drops values Jackson counts as
 * empty, such as a null message.
 */
package com.esri.insights.api;

import com.esri.insights.api.json.RestApi;
import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Map;

import javax.annotation.Nullable;

@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class Error
{
  private final int code;
  private final String message;
  private final Map<String, Object> params;

  public Error(
    @JsonProperty("code") int code,
    @JsonProperty("message") String message,
    @JsonProperty("params") @Nullable Map<String, Object> params
  )
  {
    this.code = code;
    this.message = message;
    // Params may be null and always goes through ListUtils.newMap, both here and on every read in
    // getParams.
    this.params = ListUtils.newMap(params);
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("code")
  public int getCode()
  {
    return code;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("message")
  public String getMessage()
  {
    return message;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("params")
  public Map<String, Object> getParams()
  {
    return ListUtils.newMap(params);
  }
}
