/*
 * Holds the JSON-bound inputs of the forecast tool: an output dataset id, handed to the parent
 * class, and a nested Params carrying the source dataset id and a cycle count. getInputIds reports
 * that single source dataset as the tool's only input.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Lists;

import java.util.List;

@JsonDeserialize(as = ForecastParameters.class)
@ToolType(name = "forecast")
public class ForecastParameters extends ToolParameters {

  public static final String NAME = "forecast";

  public final Params params;

  public ForecastParameters(@JsonProperty("outDataset") String outDataset,
                            @JsonProperty("params") Params params) {
    super(outDataset);
    this.params = params;
  }

  public Params getParams() {
    return params;
  }

  @Override
  public List<String> getInputIds() {
    // Builds a new one-element list from the nested dataset id; a null params here ends in a
    // NullPointerException.
    return Lists.newArrayList(params.getDataset());
  }

  @Override
  public String toString() {
    return "ForecastParameters{" +
        "params=" + params +
        "} " + super.toString();
  }

  public static class Params {

    private final String dataset;

    private final int cycles;

    public Params(@JsonProperty("dataset") String dataset,
                  @JsonProperty("cycles") int cycles) {
      this.dataset = dataset;
      // Any cycle count of zero or below falls back to 2, e.g. -3 or 0 becomes 2 while 5 stays 5;
      // a JSON body without "cycles" normally binds the primitive int to 0 and so also ends at 2.
      this.cycles = cycles > 0 ? cycles : 2;
    }

    public String getDataset() {
      return dataset;
    }

    public int getCycles() {
      return cycles;
    }
  }
}
