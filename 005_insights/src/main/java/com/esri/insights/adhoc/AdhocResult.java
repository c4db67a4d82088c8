/*
 * Holds the outcome of an adhoc tool chain run as immutable copies of the result's maps, together
 * with the workspace, which is required.
 */
package com.esri.insights.adhoc;

import com.esri.insights.datasets.Dataset;
import com.google.common.collect.ImmutableMap;

import java.util.Objects;

public final class AdhocResult {
    public final ImmutableMap<String, Dataset> datasetMap;
    public final ImmutableMap<String, String> outDatasetMap;
    public final AdhocWorkspace adhocWorkspace;

    public AdhocResult(AdhocToolChainExecutor.ExecutionResult result, AdhocWorkspace adhocWorkspace) {
        // The copies are taken once, so later changes to the ExecutionResult maps are not seen
        // here.
        this.datasetMap = ImmutableMap.copyOf(result.datasets);
        this.outDatasetMap = ImmutableMap.copyOf(result.datasetIds);
        this.adhocWorkspace = Objects.requireNonNull(adhocWorkspace);

    }
}
