/*
 * Base class for analysis tools. Subclasses implement execute to build the output dataset, and the
 * final run methods wrap it with completion handling, optional workspace persistence and a timing
 * log entry that includes the tool name and its parameters.
 */
package com.esri.insights.tools;

import com.esri.insights.Context;
import com.esri.insights.FeatureServiceService;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.client.Portal;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.log.Logger;
import com.esri.insights.utils.InsightsLoggerFactory;
import com.esri.insights.workspace.Workspace;

abstract public class Tool<T extends ToolParameters> {

    private final static Logger logger = InsightsLoggerFactory.getLogger(Tool.class);

    protected final T params;
    protected final Workspace workspace;
    protected final Portal portal;
    protected final FeatureServiceService featureServiceService;
    protected final ServiceUrlProvider serviceUrlProvider;

    public Tool(T parameters, Context context) {
        this.params = parameters;
        this.workspace = context.workspace;
        this.portal = context.portal;
        this.featureServiceService = context.featureServiceService;
        this.serviceUrlProvider = context.serviceUrlProvider;
    }

    public final Dataset run(String outDataset) {
        // The single-argument form always persists.
        return run(outDataset, true);
    }

    public final Dataset run(String outDataset, boolean persist) {
        long start = System.currentTimeMillis();
        // If execute throws, done and the timing log are skipped and the exception reaches the
        // caller.
        Dataset dataset = execute(outDataset);
        done(dataset, persist);
        logger.info("Tool.execute took {}ms [tool: {}, params:{}]", (System.currentTimeMillis() - start), params.getName(), params.toLogJson());
        return dataset;
    }

    final void done(Dataset dataset, boolean persist) {
        dataset.done();
        // A run without persistence still marks the dataset done but leaves the workspace
        // untouched.
        if (persist) {
            workspace.updateDataset(dataset);
        }
    }

    abstract protected Dataset execute(String outDataset);
}
