package com.esri.insights.tools;

import com.esri.insights.Workspace;
import com.esri.insights.api.Empty;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.Reference;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.utils.ListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Executes tool chain taking inputs from the source workspace and putting outputs to the target workspace.
 */
public class WorkspaceToolChain implements ToolChain {

    private final Workspace sourceWorkspace;
    private final Workspace targetWorkspace;

    /**
     * Holds only ids that are not tool outputs. A null lookup is not stored, so it is retried on
     * the next call.
     */
    private final Map<String, Result> inputIdToResult = new HashMap<>(); // cache
    private final List<ToolParameters> toolParametersList;
    private final Map<String, String> outIdToResultId = new HashMap<>();

    /**
     * Source and target are the same workspace. Each output gets a fresh result holding the
     * placeholder Empty(-1) until its tool writes to it.
     */
    public WorkspaceToolChain(Workspace workspace, List<ToolParameters> toolParameters) {
        this.sourceWorkspace = workspace;
        this.targetWorkspace = workspace;
        this.toolParametersList = ListUtils.newList(toolParameters);
        toolParameters.forEach(toolParameter -> newResult(toolParameter.getOutDataset()));
    }

    /**
     * The map must hold a result id for every tool's output id; each of those results is created
     * in the target and set to Empty(-1).
     */
    public WorkspaceToolChain(Workspace sourceWorkspace, Workspace targetWorkspace,
                              List<ToolParameters> toolParameters, Map<String, String> outIdToResultId) {
        this.sourceWorkspace = sourceWorkspace;
        this.targetWorkspace = targetWorkspace;
        this.toolParametersList = ListUtils.newList(toolParameters);
        this.outIdToResultId.putAll(outIdToResultId);
        toolParameters.forEach(toolParameter -> {
            String outDatasetId = toolParameter.getOutDataset();
            String resultId = outIdToResultId.get(outDatasetId);
            targetWorkspace.newResult(resultId, sourceWorkspace.getId());
            targetWorkspace.updateResult(resultId, new Empty(-1));
        });
    }

    /**
     * Creates new result and maps it to the given output id
     *
     * @param outDatasetId output id
     */
    private void newResult(String outDatasetId) {
        String resultId = targetWorkspace.newResult();
        outIdToResultId.put(outDatasetId, resultId);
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
        return new ArrayList<>(toolParametersList); // copy
    }

    /**
     * Returns result by id. The id can be either output id of one of the previous tools
     * or a real result id (for the initial tool).
     *
     * @param id result id or output id
     * @return result
     */
    @Override
    public Result get(String id) {
        Result result = null;
        // Output ids are checked first, so an id that is also a real result id resolves to the
        // target workspace.
        if (outIdToResultId.containsKey(id)) { // output id
            result = targetWorkspace.getResult(outIdToResultId.get(id));
        } else {
            result = inputIdToResult.computeIfAbsent(id, sourceWorkspace::getResult); // real result id
        }

        if (result != null) {
            return result;
        }

        // Reached when neither workspace returns a result for the id.
        throw Errors.RESULT_NOT_FOUND.exception("id", id);
    }

    @Override
    public ResultReceiver createResultReceiver(ToolParameters toolParameters) {
        return new WorkspaceReceiver(toolParameters, outIdToResultId.get(toolParameters.getOutDataset()), targetWorkspace);
    }

    /**
     * Makes the output result of the passed tool parameters inherit the references of those
     * inputs that share its connector.
     *
     * @param toolParameters tool parameters to execute
     */
    @Override
    public void inheritReferencesIfNeeded(ToolParameters toolParameters) {
        // Inputs produced by earlier tools are mapped to their result ids; the rest are used as
        // real result ids.
        List<String> sourceIds = toolParameters.getInputIds().stream()
                .map(id -> outIdToResultId.getOrDefault(id, id)).collect(Collectors.toList());
        // A tool with no inputs inherits nothing.
        if (!sourceIds.isEmpty()) {
            String resultId = outIdToResultId.get(toolParameters.getOutDataset());
            String connectorId = targetWorkspace.getResult(resultId).getConnectorId();
            // Only inputs with the same connector as the output pass on references; all lookups go
            // to the target workspace.
            sourceIds = sourceIds.stream().filter(
                    id -> connectorId.equals(targetWorkspace.getResult(id).getConnectorId())).collect(Collectors.toList());
            targetWorkspace.inheritReferences(sourceIds, resultId);
        }
    }

    /**
     * Writes the result and the reference changes of a tool to the target workspace.
     */
    public class WorkspaceReceiver implements ResultReceiver, FailedResultCleaner {

        private final ToolParameters toolParameters;
        private final String resultId;
        private final Workspace targetWorkspace;

        public WorkspaceReceiver(ToolParameters toolParameters, String resultId, Workspace workspace) {
            this.toolParameters = toolParameters;
            this.resultId = resultId;
            this.targetWorkspace = workspace;
        }

        public String getResultId() {
            return resultId;
        }

        @Override
        public void update(Result result) {
            targetWorkspace.updateResult(resultId, result);
        }

        @Override
        public void addReference(Reference reference) {
            targetWorkspace.addReference(resultId, reference);
        }

        @Override
        public void removeReference(Reference reference) {
            targetWorkspace.removeReference(resultId, reference);
        }

        @Override
        public boolean exists() {
            // Any exception from getResult counts as absent; a null return still counts as
            // present.
            try {
                targetWorkspace.getResult(resultId);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void cleanup() {
            // Deletes references only for this receiver's result id.
            targetWorkspace.deleteReferencesFor(Collections.singletonList(resultId));
        }
    }
}
