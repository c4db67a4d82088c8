/*
 * Pairs tool parameters with the requested output dataset IDs. Both are copied into new ArrayLists
 * on the way in and on every read, so callers cannot alter the stored collections.
 */
package com.esri.insights;

import com.esri.insights.api.ToolParameters;

import java.util.ArrayList;
import java.util.Collection;

public class ExecuteRequest {

  private final Collection<ToolParameters> tools;
  private final Collection<String> outDatasetIds;

  public ExecuteRequest(Collection<ToolParameters> tools, Collection<String> outDatasetIds) {
    this.tools = new ArrayList<>(tools);
    this.outDatasetIds = new ArrayList<>(outDatasetIds);
  }

  public Collection<ToolParameters> getTools() {
    return new ArrayList<>(tools);
  }

  public Collection<String> getOutDatasetIds() {
    return new ArrayList<>(outDatasetIds);
  }
}
