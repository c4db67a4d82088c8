package com.esri.insights.tools;

import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultProvider;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.ToolParameters;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Represents a chain of tool executions, each with its tool parameters, input ids and out ids.
 */
public interface ToolChain extends ResultProvider {

  /**
   * A random UUID string, so ids from separate calls do not collide in practice.
   */
  public static String newOutDatasetId() {
    return UUID.randomUUID().toString();
  }

  ExecutionType getExecutionType();

  /**
   * Both QueryToolChain and InMemoryToolChain throw UnsupportedOperationException here.
   */
  Map<String, String> getOutIdToResultId();

  List<ToolParameters> getToolParameters();

  /**
   * Gets the result for the given id.
   *
   * @param outId referencing a tool
   * @return the result for the id
   */
  Result get(String outId);

  ResultReceiver createResultReceiver(ToolParameters toolParameters);

}
