/*
 * Lets a chain of tools read inputs from a source workspace and write outputs into a target
 * workspace, mapping each tool's output dataset id to a result id there. Both constructors create
 * a placeholder result for every tool up front. get then resolves ids, and createResultReceiver
 * hands each tool a receiver bound to its own result id.
 */
package com.esri.insights.tools;

import com.esri.insights.Workspace;
import com.esri.insights.api.Empty;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.utils.ListUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class WorkspaceToolChain implements ToolChain {
  private final Workspace sourceWorkspace;
  private final Workspace targetWorkspace;
  /**
   * Caches inputs read from the source workspace, so a found input is fetched from it only once.
   */
  private final Map<String, Result> inputIdToResult = new HashMap<>();
  private final List<ToolParameters> toolParameters;
  private final Map<String, String> outIdToResultId = new HashMap<>();

  public WorkspaceToolChain(Workspace workspace, List<ToolParameters> toolParameters) {
    this.sourceWorkspace = workspace;
    this.targetWorkspace = workspace;
    this.toolParameters = ListUtils.newList(toolParameters);
    // Tools are registered in list order, so a tool's inputs are rewritten to result ids only for
    // producers that appear earlier in the list.
    toolParameters.forEach(toolParameter -> newResult(toolParameter.getInputIds(), toolParameter.getOutDataset()));
  }

  public WorkspaceToolChain(Workspace sourceWorkspace, Workspace targetWorkspace, List<ToolParameters> toolParameters, Map<String, String> outIdToResultId) {
    this.sourceWorkspace = sourceWorkspace;
    this.targetWorkspace = targetWorkspace;
    this.toolParameters = ListUtils.newList(toolParameters);
    this.outIdToResultId.putAll(outIdToResultId);
    toolParameters.forEach(toolParameter -> {
      String resultId = outIdToResultId.get(toolParameter.getOutDataset());
      // placeholder result until the tool produces its output
      targetWorkspace.newResult(resultId, sourceWorkspace.getId());
      targetWorkspace.updateResult(resultId, new Empty(-1));
    });
  }

  private void newResult(Collection<String> inputIds, String outDatasetId) {
    // Input ids produced by an earlier tool become that tool's result id; others, such as source
    // datasets, pass through unchanged.
    List<String> ids = inputIds.stream()
                               .map(id -> outIdToResultId.getOrDefault(id, id))
                               .collect(Collectors.toList());
    String resultId = targetWorkspace.newResult(ids);
    outIdToResultId.put(outDatasetId, resultId);
    // placeholder result until the tool produces its output
    targetWorkspace.updateResult(resultId, new Empty(-1));
  }

  @Override
  public ExecutionType getExecutionType() {
    return ExecutionType.WORKSPACE;
  }

  @Override
  public Map<String, String> getOutIdToResultId() {
    return ListUtils.newMap(outIdToResultId);
  }

  @Override
  public List<ToolParameters> getToolParameters() {
    return new ArrayList<>(toolParameters);
  }

  @Override
  public Result get(String id) {
    Result result = null;
    if (outIdToResultId.containsKey(id)) {
      result = targetWorkspace.getResult(outIdToResultId.get(id));
    } else {
      // If the source lookup returns null, computeIfAbsent records nothing and the not-found error
      // below is thrown.
      result = inputIdToResult.computeIfAbsent(id, sourceWorkspace::getResult);
    }
    if (result != null) {
      return result;
    }
    throw Errors.RESULT_NOT_FOUND.exception("id", id);
  }

  @Override
  public ResultReceiver createResultReceiver(ToolParameters toolParameters) {
    return new WorkspaceReceiver(outIdToResultId.get(toolParameters.getOutDataset()), targetWorkspace);
  }
}
