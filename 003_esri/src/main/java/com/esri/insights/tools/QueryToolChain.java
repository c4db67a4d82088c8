/*
 * Runs a tool chain for query execution, keeping results in an in-memory map keyed by dataset id.
 * Each receiver, created from a tool's parameters, stores its result under that tool's output
 * dataset id. get reads from the same map, so a later tool can look up an earlier tool's output,
 * and update lets callers seed inputs directly.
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

public class QueryToolChain implements ToolChain {

  /**
   * Shared by update, get and every QueryReceiver, since the receiver is an inner class writing to
   * the outer map.
   */
  private final Map<String, Result> inputIdToResult = new HashMap<>();
  private final List<ToolParameters> toolParameters;

  public QueryToolChain(List<ToolParameters> toolParameters) {
    this.toolParameters = ListUtils.newList(toolParameters);
  }

  public void update(String id, Result result) {
    inputIdToResult.put(id, result);
  }

  @Override
  public Map<String, String> getOutIdToResultId() {
    // The query flow never maps output ids to result ids, so this always throws.
    throw new UnsupportedOperationException("outIdtoResultId map not needed in query");
  }

  @Override
  public List<ToolParameters> getToolParameters() {
    return ListUtils.newList(toolParameters);
  }

  @Override
  public Result get(String id) {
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
      // A second update for the same output id replaces the earlier result.
      inputIdToResult.put(toolParameters.getOutDataset(), result);
    }

    @Override
    public void addReference(Reference reference) {}

    @Override
    public void removeReference(Reference reference) {}

    @Override
    public boolean exists() {
      // True only once a non-null result has been stored under this tool's output id.
      return inputIdToResult.get(toolParameters.getOutDataset()) != null;
    }
  }
}
