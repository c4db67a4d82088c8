/*
 * Pairs a feature count with its extent as a feature service response. Jackson builds it from
 * "count" and "extent". Both getters are in the RestApi.Visible view.
 */
package com.esri.insights.api.featurelayer;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

public class CountAndExtent implements FeatureServiceResponse {

  /**
   * Both values are kept as given and may be null when the JSON omits them.
   */
  private final Long count;
  private final Extent extent;

  public CountAndExtent(@JsonProperty("count") Long count,
      @JsonProperty("extent") Extent extent) {
    this.count = count;
    this.extent = extent;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("count")
  public Long getCount() {
    return count;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("extent")
  public Extent getExtent() {
    return extent;
  }
}
