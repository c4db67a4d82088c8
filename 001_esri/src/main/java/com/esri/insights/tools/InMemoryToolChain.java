/*
 * Runs a chain of tools in memory, reading missing inputs from a Workspace and writing references
 * to it. get caches each id's result after the first workspace lookup. Each InMemoryReceiver
 * stores its tool's output under that tool's out dataset id in the same map, so later tools read
 * earlier outputs without the workspace. Updates by id and references go to the workspace instead.
 */
package com.esri.insights.tools;

import com.esri.insights.Workspace;
import com.esri.insights.api.Empty;
import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StreamUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ToolChain that keeps results in memory and loads missing ones from the Insights Workspace.
 * References are directly added to the Workspace.
 */
public class InMemoryToolChain implements ToolChain {

  protected final Workspace workspace;
  private final Map<String, Result> inputIdToResult = new HashMap<>();
  private final List<ToolParameters> toolParametersList;

  public InMemoryToolChain(Workspace workspace, List<ToolParameters> toolParameters) {
    this.workspace = workspace;
    this.toolParametersList = ListUtils.newList(toolParameters);
  }

  @Override
  public Map<String, String> getOutIdToResultId() {
    throw new UnsupportedOperationException("outIdtoResultId map not needed in memory");
  }

  @Override
  public List<ToolParameters> getToolParameters() {
    return ListUtils.newList(toolParametersList);
  }

  @Override
  public Result get(String id) {
    // A null from the workspace is not cached by computeIfAbsent, so the lookup repeats on the
    // next call.
    return inputIdToResult.computeIfAbsent(id, workspace::getResult);
  }

  @Override
  public ExecutionType getExecutionType() {
    return ExecutionType.QUERY;
  }

  @Override
  public ResultReceiver createResultReceiver(ToolParameters toolParameters) {
    return new InMemoryReceiver(toolParameters);
  }

  public class InMemoryReceiver implements ResultReceiver {

    private final ToolParameters toolParameters;

    public InMemoryReceiver(ToolParameters toolParameters) {
      this.toolParameters = toolParameters;
    }

    @Override
    public void update(Result result) {
      inputIdToResult.put(toolParameters.getOutDataset(), result);
    }

    /**
     * Writes to the workspace rather than the in-memory map; a stored result that is not an Empty
     * raises IllegalStateException naming its type.
     */
    @Override
    public void update(String id, Result result) {
      // only empty results can be updated
      Result workspaceResult = workspace.getResult(id);
      if (workspaceResult instanceof Empty) {
        workspace.updateResult(id, result);
      } else {
        throw new IllegalStateException("Cannot update result of type " + workspaceResult.getType());
      }
    }

    /**
     * Walks input ids breadth-first. An id that is some tool's out dataset is replaced by that
     * tool's inputs, and any other id is taken as a workspace result and receives the reference.
     * E.g. a tool reading tool A's output and workspace result W adds the reference to W and to
     * A's own workspace inputs.
     */
    @Override
    public void addReference(Reference reference) {
      // walk inputs back to the results that no tool in the chain produced
      ArrayDeque<String> inputsIds = new ArrayDeque<>(toolParameters.getInputIds());
      List<String> workspaceResults = new ArrayList<>();
      while (!inputsIds.isEmpty()) {
        String inputId = inputsIds.pop();
        ToolParameters toolThatProducedThisResult = toolParametersList.stream()
            .filter(t -> t.getOutDataset().equals(inputId))
            .reduce(StreamUtils.onlyOne()).orElse(null);
        if (toolThatProducedThisResult != null) {
          inputsIds.addAll(toolThatProducedThisResult.getInputIds());
        } else {
          workspaceResults.add(inputId);
        }
      }
      workspaceResults.forEach(id -> workspace.addReference(id, reference));
    }

    public void removeReference(Reference reference) {
      // references added to the workspace are kept
    }

    /**
     * Checks only the in-memory map, not the workspace.
     */
    @Override
    public boolean exists() {
      return inputIdToResult.get(toolParameters.getOutDataset()) != null;
    }
  }
}
