/*
 * Immutable pair of a service url and its item id, which the factory's workbook and page creation
 * methods return.
 */
package com.esri.insights.portal;

public class WorkspaceServiceItem {
  private final String serviceUrl;
  private final String serviceItemId;

  public WorkspaceServiceItem(String serviceUrl, String serviceItemId) {
    this.serviceUrl = serviceUrl;
    this.serviceItemId = serviceItemId;
  }

  public String getUrl() {
    return serviceUrl;
  }

  public String getId() {
    return serviceItemId;
  }
}
