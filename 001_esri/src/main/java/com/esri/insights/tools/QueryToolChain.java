/*
 * Runs a chain of tools for a query, keeping every result only in a local map keyed by id. Inputs
 * are put in with update(id, result). Each QueryReceiver stores its tool's output under the tool's
 * out dataset id, and get returns it to later tools. References are ignored.
 */
package com.esri.insights.tools;

import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.utils.ListUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ToolChain that keeps all results in an in-memory map.
 */
public class QueryToolChain implements ToolChain {

  private final Map<String, Result> inputIdToResult = new HashMap<>();
  private final List<ToolParameters> toolParameters;

  public QueryToolChain(List<ToolParameters> toolParameters) {
    this.toolParameters = ListUtils.newList(toolParameters);
  }

  /**
   * Lets callers put in or replace a result by id, such as inputs that no receiver writes.
   */
  public void update(String id, Result result) {
    inputIdToResult.put(id, result);
  }

  @Override
  public Map<String, String> getOutIdToResultId() {
    throw new UnsupportedOperationException("outIdtoResultId map not needed in query");
  }

  @Override
  public List<ToolParameters> getToolParameters() {
    return ListUtils.newList(toolParameters);
  }

  @Override
  public Result get(String id) {
    // Returns null for an id that was never stored.
    return inputIdToResult.get(id);
  }

  @Override
  public ExecutionType getExecutionType() {
    return ExecutionType.QUERY;
  }

  @Override
  public ResultReceiver createResultReceiver(ToolParameters toolParameters) {
    return new QueryReceiver(toolParameters);
  }

  public class QueryReceiver implements ResultReceiver {

    private final ToolParameters toolParameters;

    public QueryReceiver(ToolParameters toolParameters) {
      this.toolParameters = toolParameters;
    }

    @Override
    public void update(Result result) {
      inputIdToResult.put(toolParameters.getOutDataset(), result);
    }

    @Override
    public void addReference(Reference reference) {
      // references are not tracked for query results
    }

    public void removeReference(Reference reference) {
      // references are not tracked for query results
    }

    /**
     * True once this tool's output has been stored as a non-null result.
     */
    @Override
    public boolean exists() {
      return inputIdToResult.get(toolParameters.getOutDataset()) != null;
    }
  }
}
