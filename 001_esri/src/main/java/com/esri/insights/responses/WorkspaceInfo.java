/*
 * Carries dataset names plus a fixed format version, serialized under the RestApi.Visible view;
 * the list is copied on construction and on each read, so no caller can change the held list.
 */
package com.esri.insights.responses;

import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WorkspaceInfo {
  public static final int VERSION = 1;

  private final List<String> datasets;

  public WorkspaceInfo(Collection<String> datasets) {
    this.datasets = new ArrayList<>(datasets);
  }

  @JsonView(RestApi.Visible.class)
  public int getVersion() {
    return VERSION;
  }

  @JsonView(RestApi.Visible.class)
  public List<String> getDatasets() {
    return new ArrayList<>(datasets);
  }
}
