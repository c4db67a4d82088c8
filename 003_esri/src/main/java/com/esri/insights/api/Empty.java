/*
 * Base result holding only a progress value and the id of the connector that produced it,
 * serialized under the type name empty. CreateTableResult extends it.
 */
package com.esri.insights.api;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

@ResultType(name = "empty")
public class Empty
  implements Result
{
  public static final int LOADING = -1;
  private final Integer progress;
  private final String connectorId;

  /**
   * This constructor always leaves connectorId null.
   */
  public Empty(Integer progress)
  {
    this.progress = progress;
    this.connectorId = null;
  }

  public Empty(
    @JsonProperty("progress") Integer progress,
    @JsonProperty("connectorId") String connectorId
  )
  {
    this.progress = progress;
    this.connectorId = connectorId;
  }

  @Override
  public String getConnectorId()
  {
    return connectorId;
  }

  /**
   * Progress is shown in the RestApi.Visible view; getConnectorId carries no view annotation in
   * this class.
   */
  @JsonView(RestApi.Visible.class)
  @JsonProperty("progress")
  public Integer getProgress()
  {
    return progress;
  }
}
