/*
 * Result of the jupyter-startup tool. It carries the Kernel bound from the kernel key and exposes
 * it to REST output through the RestApi.Visible view, without naming a connector.
 */
package com.esri.insights.jupyter.tools.results;

import com.esri.insights.api.Result;
import com.esri.insights.api.ResultType;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.jupyter.pojos.Kernel;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import javax.annotation.Nullable;

@ResultType(name = "jupyter-startup-result")
public class StartupResult implements Result {

  private final Kernel kernel;

  public StartupResult(@JsonProperty(value = "kernel") Kernel kernel) {
    this.kernel = kernel;
  }

  /**
   * Always null, as the Nullable annotation allows.
   */
  @Nullable
  @Override
  public String getConnectorId() {
    return null;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty(value = "kernel")
  public Kernel getKernel() {
    return kernel;
  }
}
