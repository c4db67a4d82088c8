/*
 * Defines a sequence of tool runs that also acts as their ResultProvider, exposing the tool
 * parameters, the execution type, output-to-result id mapping and per-tool result receivers.
 * newOutDatasetId makes random UUID strings for new output ids.
 */
package com.esri.insights.tools;

import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.ToolParameters;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface ToolChain extends ResultProvider {

  static String newOutDatasetId() {
    return UUID.randomUUID().toString();
  }

  ExecutionType getExecutionType();

  Map<String, String> getOutIdToResultId();

  List<ToolParameters> getToolParameters();

  @Override
  Result get(String id);

  ResultReceiver createResultReceiver(ToolParameters toolParameters);

  /**
   * Does nothing unless an implementation overrides it.
   */
  default void inheritReferencesIfNeeded(ToolParameters toolParameters) {
    // no inheritance in default
  }
}
