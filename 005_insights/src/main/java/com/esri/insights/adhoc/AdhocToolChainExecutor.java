/*
 * Runs a JSON array of tool definitions against the workspace, one tool after another. Each
 * element first becomes an OutDataset that holds its outDataset name, its parsed parameters and a
 * newly reserved workspace id. ToolChains.build then groups these into chains, and each chain is
 * traversed to run its tools synchronously. A failing tool marks its dataset failed and rethrows,
 * which ends the whole call.
 */
package com.esri.insights.adhoc;

import com.esri.insights.Context;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.tools.BaseToolChainExecutor;
import com.esri.insights.tools.Tool;
import com.esri.insights.tools.ToolFactory;
import com.esri.insights.tools.ToolParameterBuilder;
import com.esri.insights.tools.ToolParameters;
import com.esri.insights.utils.JSONUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Throwables;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class AdhocToolChainExecutor extends BaseToolChainExecutor {
    private static final boolean PERSIST = true;

    public AdhocToolChainExecutor(Context context, ToolFactory toolFactory, ToolParameterBuilder toolParameterBuilder) {
        super(context, toolFactory, toolParameterBuilder);
    }

    public ExecutionResult execute(Set<String> requestedDatasets, String toolsJson) {
        // Null inputs and non-array JSON are both rejected with IllegalArgumentException before
        // any workspace id is reserved.
        if (requestedDatasets == null || toolsJson == null) {
            throw new IllegalArgumentException("invalid execute request");
        } else {
            JsonNode toolsNode = JSONUtils.toJsonNode(toolsJson);
            if (!toolsNode.isArray()) {
                throw new IllegalArgumentException("invalid execute request");
            } else {
                ExecutionResult result = new ExecutionResult();
                List<ToolChains.OutDataset> outDatasets = new LinkedList<>();
                toolsNode.forEach(toolNode -> {
                    ToolChains.OutDataset outDataset = this.newOutDataset(toolNode);
                    outDatasets.add(outDataset);
                    // Every name is mapped to its reserved id in both the inherited outDatasets
                    // map and the result before any tool runs.
                    super.outDatasets.put(outDataset.inputId, outDataset.workspaceId);
                    result.datasetIds.put(outDataset.inputId, outDataset.workspaceId);
                });
                List<ToolChains.ToolChain> toolChains = ToolChains.build(outDatasets);
                // Tools run in the order that each chain's traverse yields them, on the calling
                // thread.
                toolChains.forEach(toolChain -> toolChain.traverse(outDataset -> {
                    this.runSync(outDataset, result);
                }));
                return result;
            }
        }
    }

    private void runSync(ToolChains.OutDataset outDataset, ExecutionResult result) {
        try {
            this.replacePlaceholderIDs(outDataset.parameters);
            Optional<Tool<ToolParameters>> toolOption = this.getTool(outDataset.parameters, PERSIST);
            if (!toolOption.isPresent()) {
                throw new RuntimeException("Error creating tool");
            }

            Tool tool = toolOption.get();
            Dataset dataset = tool.run(outDataset.workspaceId);
            // Keyed by the tool's outDataset name, the same key used in datasetIds.
            result.datasets.put(outDataset.inputId, dataset);
        } catch (Exception e) {
            this.failedDataset(outDataset.workspaceId, outDataset.parameters, e);
            // The dataset is marked failed first; Throwables.propagate then rethrows unchecked
            // exceptions unchanged and wraps checked ones in a RuntimeException.
            throw Throwables.propagate(e);
        }
    }

    private ToolChains.OutDataset newOutDataset(JsonNode toolNode) {
        // The JSON pointer /outDataset yields a missing node when the key is absent, and
        // asText(null) turns that into null, so the tool is rejected.
        String outDataset = toolNode.at("/outDataset").asText(null);
        if (outDataset == null) {
            throw new IllegalArgumentException("invalid tool");
        } else {
            ToolParameters toolParameters = this.toolParameterBuilder.create(toolNode);
            // A fresh id is reserved for each valid tool, even if a later element then fails
            // validation.
            String workspaceId = this.workspace.insertDataset();
            return new ToolChains.OutDataset(outDataset, toolParameters, workspaceId);
        }
    }

    /**
     * Plain HashMaps that execute fills on the calling thread.
     */
    public static class ExecutionResult {
        public final Map<String, String> datasetIds = new HashMap();
        public final Map<String, Dataset> datasets = new HashMap();
    }
}
