/*
 * Runs the steps of a ToolChain one after another, each described by a ToolParameters entry. For
 * each step it picks the first connector whose tool factory can build the tool and marks the
 * step's receiver with an Empty result naming that connector. It then executes the tool under a
 * cancellation service and the request's server timing. Failures become ErrorResult entries on the
 * step's receiver; in QUERY execution they also abort the chain, otherwise the next step still
 * runs. A static counter, shared by all instances, numbers only trace log lines.
 */
package com.esri.insights;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.CancellationServiceFactory;
import com.esri.insights.api.Connector;
import com.esri.insights.api.Empty;
import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolServices;
import com.esri.insights.tools.FailedResultCleaner;
import com.esri.insights.tools.PropagateErrorTool;
import com.esri.insights.tools.ToolChain;
import com.esri.insights.tools.WorkspaceToolChain;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

public class ToolChainExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(ToolChainExecutor.class);
    private static final AtomicInteger TOOL_EXECUTION_COUNTER = new AtomicInteger(0);
    private static final int MAX_TOOL_EXECUTION_COUNTER = 999;

    private final ConnectorStore connectorStore;
    private final FeatureServicePublisher featureServicePublisher;
    private final RequestContext requestContext;

    public ToolChainExecutor(ConnectorStore connectorStore, @Nullable FeatureServicePublisher featureServicePublisher, RequestContext requestContext) {
        this.connectorStore = connectorStore;
        this.featureServicePublisher = featureServicePublisher;
        this.requestContext = requestContext;
    }

    /**
     * Once the counter reaches 999 it is set back to 0, so calls yield 998, 999, then 1. The
     * number only pairs a tool's start and finish trace lines.
     */
    private static int nextToolExecutionSeq() {
        int seq = TOOL_EXECUTION_COUNTER.incrementAndGet();
        if (seq >= MAX_TOOL_EXECUTION_COUNTER) {
            TOOL_EXECUTION_COUNTER.set(0);
        }
        return seq;
    }

    private static void executeTool(ToolAndConnector toolAndConnector, ResultReceiver receiver, ToolServices toolServices, CancellationService cancellationService) {
        Stopwatch stopwatch = null;
        int seq = -1;
        // The trace flag is read once, so the stopwatch, which is created only when tracing, is
        // never used while null if the log level changes mid-run.
        boolean traceEnabled = LOG.isTraceEnabled();
        if (traceEnabled) {
            seq = nextToolExecutionSeq();
            stopwatch = Stopwatch.createStarted();
            LOG.trace("Executing tool [{}] [{}] in connector {}", toolAndConnector.params.getType(), seq, toolAndConnector.getConnectorId());
        }
        try {
            toolAndConnector.tool.execute(receiver, toolServices, cancellationService);
            if (traceEnabled) {
                LOG.trace("Tool [{}] [{}] execution in connector {} took {}. Params: {}", toolAndConnector.params.getType(), seq,
                        toolAndConnector.getConnectorId(), stopwatch.toString(), toolAndConnector.params.toString());
            }
        } catch (InsightsException e) {
            // Errors thrown by the tool are caught here and never reach executeSync. A receiver
            // implementing FailedResultCleaner is cleaned before the ErrorResult is posted.
            if (receiver instanceof FailedResultCleaner) {
                ((FailedResultCleaner) receiver).cleanup();
            }
            receiver.update(new ErrorResult(e.getError(), toolAndConnector.getConnectorId()));
            LOG.error("Tool [{}] execution in connector {} failed. Params: {}", toolAndConnector.params.getType(), toolAndConnector.getConnectorId(),
                    toolAndConnector.params.toString(), e);
        } catch (Exception e) {
            if (receiver instanceof FailedResultCleaner) {
                ((FailedResultCleaner) receiver).cleanup();
            }
            // Non-Insights exceptions are wrapped by InsightsException.unknown, so the receiver
            // still gets an Error object.
            com.esri.insights.api.Error error = InsightsException.unknown(e).getError();
            receiver.update(new ErrorResult(error, toolAndConnector.getConnectorId()));
            LOG.error("Tool [{}] execution in connector {} failed. Params: {}", toolAndConnector.params.getType(), toolAndConnector.getConnectorId(),
                    toolAndConnector.params.toString(), e);
        }
    }

    /**
     * Puts the tool's own connector first, then each input result's connector in input order.
     * Nulls are skipped but duplicates are kept, so params on A with inputs from B and A give [A,
     * B, A].
     */
    private static List<String> getConnectorIds(List<Result> results, ToolParameters toolParameters) {
        List<String> connectorIds = new ArrayList<>();
        if (toolParameters.getConnectorId() != null) {
            connectorIds.add(toolParameters.getConnectorId());
        }
        for (Result result : results) {
            if (result.getConnectorId() != null) {
                connectorIds.add(result.getConnectorId());
            }
        }
        return connectorIds;
    }

    /**
     * Input ids with no result in the chain are dropped silently, so the list can be shorter than
     * getInputIds.
     */
    private static List<Result> getInputResults(ToolChain toolChain, ToolParameters toolParameters) {
        List<String> inputIds = toolParameters.getInputIds();
        List<Result> resultList = new ArrayList<>();
        for (String inputId : inputIds) {
            Result result = toolChain.get(inputId);
            if (result != null) {
                resultList.add(result);
            }
        }
        return resultList;
    }

    /**
     * Only a WorkspaceToolChain maps the output dataset to a result id; other chains yield null,
     * which the cancellation factory then receives.
     */
    private static String getResultId(ToolChain toolChain, ToolParameters toolParameters) {
        String result = null;
        if (toolChain instanceof WorkspaceToolChain) {
            result = ((WorkspaceToolChain) toolChain).getOutIdToResultId().get(toolParameters.getOutDataset());
        }
        return result;
    }

    /**
     * The after callback runs in the finally block, so it fires even when the chain throws.
     */
    protected final void executeSync(ToolChain toolChain, CancellationServiceFactory cancellationServiceFactory, @Nullable Runnable after) {
        try {
            executeSync(toolChain, cancellationServiceFactory);
        } finally {
            if (after != null) {
                after.run();
            }
        }
    }

    protected final void executeSync(ToolChain toolChain, CancellationServiceFactory cancellationServiceFactory) {
        for (ToolParameters toolParameters : toolChain.getToolParameters()) {
            // Each step gets its own receiver and ToolServices. connectorId stays null until a
            // tool is created, so failures in validation or creation are recorded without a
            // connector.
            ResultReceiver resultReceiver = toolChain.createResultReceiver(toolParameters);
            ToolServices toolServices = createToolServices();
            String connectorId = null;
            try {
                toolParameters.validate(toolChain);
                ToolAndConnector toolAndConnector = createTool(toolChain, toolParameters, resultReceiver);
                connectorId = toolAndConnector.getConnectorId();
                toolChain.get(toolParameters.getOutDataset());
                CancellationService cancellationService = cancellationServiceFactory.build(getResultId(toolChain, toolParameters));
                try {
                    toolChain.inheritReferencesIfNeeded(toolParameters);
                    requestContext.getServerTiming().time("tool_" + toolParameters.getType(), () ->
                            executeTool(toolAndConnector, resultReceiver, toolServices, cancellationService));
                } finally {
                    // The service is stopped before the check, and a cancellation found here is
                    // reported even though the tool has already returned. Anything thrown is
                    // handled by the catches below like other step failures.
                    cancellationService.stopCancellationService();
                    cancellationService.throwIfCancelled();
                }
            } catch (InsightsException e) {
                resultReceiver.update(new ErrorResult(e.getError(), connectorId));
                LOG.error("Tool creation failed: {}", toolParameters.toString(), e);
                // Only QUERY chains rethrow, which ends the loop and leaves later steps unrun.
                // Other execution types keep the error on this step's receiver and go on.
                if (toolChain.getExecutionType() == ExecutionType.QUERY) {
                    throw e;
                }
            } catch (Exception e) {
                // Unlike executeTool, this builds the Error directly from the UNKNOWN code and the
                // exception message, with an empty detail map.
                resultReceiver.update(new ErrorResult(new com.esri.insights.api.Error(Errors.UNKNOWN.getCode(), e.getMessage(), new HashMap<>()), connectorId));
                LOG.error("Tool creation failed: {}", toolParameters.toString(), e);
                if (toolChain.getExecutionType() == ExecutionType.QUERY) {
                    throw InsightsException.propagate(e);
                }
            }
        }
    }

    private ToolServices createToolServices() {
        return new ToolServices() {
            @Override
            public QueryServiceProvider getQueryServiceProvider() {
                // Each call builds a new QueryServiceProvider that resolves connectors by id
                // through connectorStore. The publisher may be null, as the constructor allows.
                return new QueryServiceProvider(connectorStore::create);
            }

            @Override
            public FeatureServicePublisher getFeatureServicePublisher() {
                return featureServicePublisher;
            }
        };
    }

    protected void executeAsync(ToolChain toolChain, CancellationServiceFactory cancellationServiceFactory) {
        executeAsync(toolChain, cancellationServiceFactory, null);
    }

    /**
     * Runs synchronously on the caller's thread; subclasses can override these non-final methods
     * to run the chain elsewhere.
     */
    protected void executeAsync(ToolChain toolChain, CancellationServiceFactory cancellationServiceFactory, @Nullable Runnable after) {
        executeSync(toolChain, cancellationServiceFactory, after);
    }

    private ToolAndConnector createTool(ToolChain toolChain, ToolParameters toolParameters, ResultReceiver resultReceiver) {
        List<Result> inputResults = getInputResults(toolChain, toolParameters);
        List<String> connectorIds = getConnectorIds(inputResults, toolParameters);
        // A connector id that is repeated in the list is asked again. The first factory that
        // returns a tool wins, and an Empty(-1, id) result records that connector on the receiver
        // before execution.
        for (String connectorId : connectorIds) {
            Connector connector = connectorStore.create(connectorId);
            Optional<Tool> toolOptional = connector.getToolFactory().createTool(toolParameters, toolChain, toolChain.getExecutionType());
            if (toolOptional.isPresent()) {
                resultReceiver.update(new Empty(-1, connectorId));
                return new ToolAndConnector(toolOptional.get(), connector, toolParameters);
            }
        }
        Optional<ErrorResult> errorOption = inputResults.stream().
                filter(ErrorResult.class::isInstance).
                map(ErrorResult.class::cast).
                findFirst();
        // With no connector ids at all, the first ErrorResult among the inputs is passed on
        // through PropagateErrorTool with no connector. If ids exist but none supports the tool,
        // the fallback connector is used even when inputs carry errors.
        if (connectorIds.isEmpty() && errorOption.isPresent()) {
            ErrorResult errorResult = errorOption.get();
            return new ToolAndConnector(new PropagateErrorTool(errorResult.getError()), null, toolParameters);
        }
        // If the fallback factory also returns empty, the thrown InsightsException is caught in
        // executeSync and recorded on the receiver.
        Connector fallbackConnector = connectorStore.fallback();
        Tool tool = fallbackConnector.getToolFactory().createTool(toolParameters, toolChain, toolChain.getExecutionType())
                .orElseThrow(() -> InsightsException.unknown("Default connector doesn't support tool"));
        resultReceiver.update(new Empty(-1, fallbackConnector.getId()));
        return new ToolAndConnector(tool, fallbackConnector, toolParameters);
    }

    /**
     * Pairs a created tool with the connector that built it. The connector is null only for
     * PropagateErrorTool, and getConnectorId then returns null.
     */
    private static final class ToolAndConnector {
        private final Tool tool;
        private final Connector connector;
        private final ToolParameters params;

        private ToolAndConnector(Tool tool, Connector connector, ToolParameters params) {
            this.tool = tool;
            this.connector = connector;
            this.params = params;
        }

        public String getConnectorId() {
            return connector != null ? connector.getId() : null;
        }
    }
}
