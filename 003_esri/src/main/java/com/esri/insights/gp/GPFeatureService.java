/*
 * Immutable pair of a feature service URL and its portal item id, used for created or published
 * services.
 */
package com.esri.insights.gp;

public class GPFeatureService {
  private final String serviceUrl;
  private final String serviceItemId;

  public GPFeatureService(String serviceUrl, String serviceItemId) {
    this.serviceUrl = serviceUrl;
    this.serviceItemId = serviceItemId;
  }

  public String getItemId() {
    return serviceItemId;
  }

  public String getUrl() {
    return serviceUrl;
  }
}
