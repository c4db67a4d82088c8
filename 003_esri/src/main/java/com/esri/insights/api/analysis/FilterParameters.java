/*
 * Carries the output dataset name and the FilterParams of a "filter" tool request. It reports
 * which datasets the filter reads and passes validation on to FilterParams.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(as = FilterParameters.class)
@ToolType(name = FilterParameters.NAME)
public class FilterParameters extends ToolParameters {
  public static final String NAME = "filter";

  private final FilterParams params;

  public FilterParameters(@JsonProperty("outDataset") String outDataset,
                          @JsonProperty("params") FilterParams params) {
    super(outDataset);
    this.params = params;
  }

  @Override
  public List<String> getInputIds() {
    List<String> inputIds = new ArrayList<>();
    inputIds.add(params.getInDataset());
    // Target datasets of spatial conditions follow the filtered dataset. They come from a set, so
    // their order is not fixed, and a name equal to the filtered dataset is listed a second time.
    inputIds.addAll(FilterParams.collectInputDatasets(params.getCondition()));

    return inputIds;
  }

  public FilterParams getParams() {
    return params;
  }

  @Override
  public void validate(ResultProvider resultProvider) {
    params.validate(resultProvider);
  }

  @Override
  public String toString() {
    return "FilterParameters{" +
        "params=" + params +
        "} " + super.toString();
  }
}
