/*
 * Runs a chain of tools in memory, passing results between them through a map keyed by dataset id.
 * get returns a cached result or loads it once from the workspace. Each receiver stores its tool's
 * output under that tool's out-dataset id, so later tools read it through get. References are
 * ignored and the execution type is always QUERY.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        // Only the in-memory map is used for ids here, so this mapping is never provided.
        throw new UnsupportedOperationException("outIdtoResultId map not needed in memory");
    }

    @Override
    public List<ToolParameters> getToolParameters() {
        return ListUtils.newList(toolParametersList);
    }

    @Override
    public Result get(String id) {
        // The first lookup of an id is cached; once a receiver stores an output under an id, get
        // returns it without asking the workspace.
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
            // Keyed by the tool's out-dataset id, which is how later tools in the chain find this
            // output.
            inputIdToResult.put(toolParameters.getOutDataset(), result);
        }

        @Override
        public void update(String id, Result result) {
            // Writes to the workspace only when the current result there is Empty; any other
            // result type makes this throw, so filled workspace results are never replaced.
            Result workspaceResult = workspace.getResult(id);
            if (workspaceResult instanceof Empty) {
                workspace.updateResult(id, result);
            } else {
                throw new IllegalStateException("Cannot update result of type " + workspaceResult.getType());
            }
        }

        @Override
        public void addReference(Reference reference) {
        }

        @Override
        public void removeReference(Reference reference) {
        }

        @Override
        public boolean exists() {
            // Checks only the in-memory map, not the workspace.
            return inputIdToResult.get(toolParameters.getOutDataset()) != null;
        }
    }
}
