/*
 * Wraps the feature layer URL, which Jackson reads from the "url" property.
 */
package com.esri.insights.ads;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LegacyFeatureLayer {

  private final String url;

  public LegacyFeatureLayer(@JsonProperty("url") String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }
}
