/*
 * A Result, registered under the result type name "geometric-property-support", that pairs a
 * connector id with a flag. The flag says whether geometric properties are supported. Only the
 * flag is tagged for the RestApi visible view.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.Result;
import com.esri.insights.api.ResultType;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

@ResultType(name = "geometric-property-support")
public class GeometricPropertySupport implements Result {

  private final boolean supported;
  private final String connectorId;

  public GeometricPropertySupport(@JsonProperty("supported") boolean supported,
                                  @JsonProperty("connectorId") String connectorId) {
    this.supported = supported;
    this.connectorId = connectorId;
  }

  @Override
  public String getConnectorId() {
    return connectorId;
  }

  /**
   * The JsonView tag puts the flag in RestApi.Visible output; the connector id getter has no such
   * tag.
   */
  @JsonView(RestApi.Visible.class)
  @JsonProperty("supported")
  public boolean isSupported() {
    return supported;
  }
}
