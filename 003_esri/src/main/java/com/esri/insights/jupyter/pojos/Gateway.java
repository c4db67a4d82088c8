/*
 * Immutable pair of URL strings that Jackson builds from the JSON keys baseUrl and wsUrl, and
 * writes back under the same keys through getters tagged with the RestApi.Visible view.
 */
package com.esri.insights.jupyter.pojos;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

public class Gateway {

  private final String baseUrl;
  private final String wsUrl;

  public Gateway(@JsonProperty(value = "baseUrl") String baseUrl, @JsonProperty(value = "wsUrl") String wsUrl) {
    this.baseUrl = baseUrl;
    this.wsUrl = wsUrl;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty(value = "baseUrl")
  public String getBaseUrl() {
    return baseUrl;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty(value = "wsUrl")
  public String getWsUrl() {
    return wsUrl;
  }

  /**
   * A null value still prints inside the quotes, for example baseUrl='null'.
   */
  @Override
  public String toString() {
    return "Gateway{" +
        "baseUrl='" + baseUrl + '\'' +
        ", wsUrl='" + wsUrl + '\'' +
        '}';
  }
}
