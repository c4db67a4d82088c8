package com.esri.insights;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Connector;
import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.Reference;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.json.JsonUtils;

/**
 * Runs one tool of a connector on a given input dataset, named "p" in the tool's JSON, as a query
 * execution, and gives its result; for connectors whose database doesn't run here.
 */
public final class ToolResults {

    private ToolResults() {
    }

    public static Result run(Connector<?> connector, String toolJson, Dataset<?> input) {
        ToolParameters parameters = JsonUtils.fromJson(toolJson, ToolParameters.class);
        Result[] out = new Result[1];
        connector.getToolFactory().createTool(parameters, id -> input, ExecutionType.QUERY).orElseThrow().execute(receiver(out), new ToolServices() {
            @Override
            public QueryServiceProvider getQueryServiceProvider() {
                return null;
            }

            @Override
            public FeatureServicePublisher getFeatureServicePublisher() {
                return null;
            }
        }, CancellationService.noop());
        return out[0];
    }

    /**
     * A receiver that keeps the result it is given in out[0] and takes every reference as existing.
     */
    public static ResultReceiver receiver(Result[] out) {
        return new ResultReceiver() {
            @Override
            public void update(Result result) {
                out[0] = result;
            }

            @Override
            public void addReference(Reference reference) {
            }

            @Override
            public void removeReference(Reference reference) {
            }

            @Override
            public boolean exists() {
                return true;
            }
        };
    }
}
