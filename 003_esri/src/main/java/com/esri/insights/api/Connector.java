/*
 * Describes a connector with an id that hands out its tool factory, reference cleaner, and query
 * and insert services for datasets of type D; all these getters are kept out of JSON.
 */
package com.esri.insights.api;

import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.fasterxml.jackson.annotation.JsonIgnore;

public interface Connector<D extends Dataset<? extends Field>> {

  @JsonIgnore
  String getId();

  @JsonIgnore
  ToolFactory getToolFactory();

  @JsonIgnore
  ReferenceCleaner getReferenceCleaner();

  @JsonIgnore
  QueryService<D> getQueryService();

  @JsonIgnore
  InsertService<D> getInsertService();

  /**
   * Hook for a result fetched from a workspace; by default the result is returned unchanged.
   */
  default Result afterGetResultFromWorkspace(Result result, String workspaceId) {
    return result;
  }
}
