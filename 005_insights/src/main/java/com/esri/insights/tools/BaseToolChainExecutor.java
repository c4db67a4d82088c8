/*
 * Provides shared plumbing for running a chain of tools in which later tools read datasets
 * produced by earlier ones. The outDatasets map is handed to the tool factory at construction and
 * maps output names to results, and input ids are rewritten through it before a tool runs.
 * Subclasses queue Runnables in tasks, and run hands them to the factory's executor. A failing
 * step records a failed placeholder dataset in the workspace.
 */
package com.esri.insights.tools;

import com.esri.insights.Context;
import com.esri.insights.ThreadContext;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.log.LogCode;
import com.esri.insights.log.Logger;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.InsightsLoggerFactory;
import com.esri.insights.utils.Utils;
import com.esri.insights.workspace.Workspace;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.exception.ExceptionUtils;

public abstract class BaseToolChainExecutor {

    private final static Logger LOG = InsightsLoggerFactory.getLogger(BaseToolChainExecutor.class);

    /**
     * Each value is either a String holding a dataset id or some other object; only the String
     * form can be substituted into a later tool's inputs.
     */
    protected final ConcurrentHashMap<String, Object> outDatasets = new ConcurrentHashMap<>();
    protected final ToolFactory toolFactory;
    protected final Workspace workspace;
    protected final Context context;
    protected final ToolParameterBuilder toolParameterBuilder;

    public BaseToolChainExecutor(Context context,
            ToolFactory toolFactory,
            ToolParameterBuilder toolParameterBuilder) {
        this.toolFactory = toolFactory;
        this.toolFactory.init(outDatasets);
        this.workspace = context.workspace;
        this.context = context;
        this.toolParameterBuilder = toolParameterBuilder;
    }

    protected final List<Runnable> tasks = new ArrayList<>();

    protected void replacePlaceholderIDs(ToolParameters toolParameters) {
        List<String> datasetIds = toolParameters.getInputDatasetIds();
        // An id with no entry in outDatasets is replaced by itself, so only chain outputs change.
        for (String dsId : datasetIds) {
            toolParameters.replaceInputDatasetIds(dsId, getDatasetId(dsId));
        }
    }

    protected String getDatasetId(String inDatasetId) {
        if (outDatasets.containsKey(inDatasetId)) {
            Object o = outDatasets.get(inDatasetId);
            if (o instanceof String) {
                return (String) o;
            } else {
                throw new RuntimeException("cannot use non-persisted datasets in tool chains");
            }
        } else {
            return inDatasetId;
        }
    }

    protected void run() {
        // Each queued task is handed in list order to the factory's executor service through
        // ThreadContext.contextPreservingSubmit.
        tasks.forEach(t -> ThreadContext.contextPreservingSubmit(t, toolFactory.getExecutorService()));
    }

    protected Optional<Tool<ToolParameters>> getTool(ToolParameters toolParameters,
            boolean persist) {
        Tool<ToolParameters> tool = toolFactory.createTool(toolParameters, persist);
        if (tool == null) {
            return Optional.empty();
        }
        return Optional.of(tool);
    }

    protected void failedDataset(String outDataset, ToolParameters toolParameters, Throwable e) {
        // The placeholder is marked done and then failed, and it is written to the workspace so
        // the failure is stored under that output name.
        Dataset dataset = DatasetFactory.createPlaceholderDataset(outDataset);
        dataset.done();
        // An InsightsException found from e by Utils.findInsightsException keeps its specific
        // code; otherwise e is wrapped as TOOL_EXECUTION_FAILED_UNKNOWN_REASON with the tool name
        // as the argument.
        InsightsException ie = Utils.findInsightsException(e);
        if (ie == null) {
            ie = new InsightsException(LogCode.TOOL_EXECUTION_FAILED_UNKNOWN_REASON, ImmutableMap.of("name", toolParameters.getName()), e);
        }
        dataset.failed(ie);
        LOG.error(ie.getLogCode(), ie.getArgs(), e);
        LOG.error(ExceptionUtils.getStackTrace(e));
        workspace.updateDataset(dataset);
    }
}
