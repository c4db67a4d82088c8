/*
 * Result that wraps an Error together with the id of the connector that produced it, serialized
 * under the type name error. Only the error getter is tied to the RestApi.Visible view.
 */
package com.esri.insights.api;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

@ResultType(name = "error")
public class ErrorResult
  implements Result
{
  private final Error error;
  private final String connectorId;

  public ErrorResult(
    @JsonProperty("error") Error error,
    @JsonProperty("connectorId") String connectorId
  )
  {
    this.error = error;
    this.connectorId = connectorId;
  }

  @Override
  @JsonProperty("connectorId")
  public String getConnectorId()
  {
    return connectorId;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("error")
  public Error getError()
  {
    return error;
  }
}
