/*
 * Runs each tool of a ToolChain in order, choosing for each one a connector whose tool factory can
 * build it. For each step it validates the parameters and creates the tool. It tries the
 * connectors named by the parameters, then those of the step's input results, then a fallback
 * connector. The tool runs with services that hand out query services and the feature service
 * publisher. Results and failures go to a per-step ResultReceiver: the chosen connector is first
 * recorded as an Empty result, and failures become ErrorResult. A failure while validating or
 * creating a tool is rethrown for QUERY chains, while failures during execution are only recorded.
 */
package com.esri.insights;

import com.esri.insights.api.Connector;
import com.esri.insights.api.Empty;
import com.esri.insights.api.Error;
import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ExecutionType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolServices;
import com.esri.insights.tools.FailedResultCleaner;
import com.esri.insights.tools.PropagateErrorTool;
import com.esri.insights.tools.ToolChain;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

public class ToolChainExecutor
{
  private static final Logger LOG = LoggerFactory
      .getLogger(ToolChainExecutor.class);
  /**
   * Shared by all executors and used only to tag trace log lines, so the start and end of one
   * execution can be matched.
   */
  private static final AtomicInteger TOOL_EXECUTION_COUNTER =
      new AtomicInteger(0);
  private static final int MAX_TOOL_EXECUTION_COUNTER = 999;

  private final ConnectorStore connectorStore;
  private final FeatureServicePublisher featureServicePublisher;

  public ToolChainExecutor(
      ConnectorStore connectorStore,
      FeatureServicePublisher featureServicePublisher)
  {
    this.connectorStore = connectorStore;
    this.featureServicePublisher = featureServicePublisher;
  }

  public ToolChainExecutor(ConnectorStore connectorStore)
  {
    this(connectorStore, null);
  }

  /**
   * Returns values from 1 up to 999, then wraps: when the increment reaches 999 the counter resets
   * to 0 but 999 is still returned, and the next call returns 1.
   */
  private static int nextToolExecutionSeq()
  {
    int c = TOOL_EXECUTION_COUNTER.incrementAndGet();
    if (c >= MAX_TOOL_EXECUTION_COUNTER)
    {
      TOOL_EXECUTION_COUNTER.set(0);
    }
    return c;
  }

  private static void executeTool(
      ToolAndConnector toolAndConnector,
      ResultReceiver receiver,
      ToolServices toolServices)
  {
    Stopwatch stopwatch = null;
    int seq = -1;
    // With tracing off, seq stays -1 and stopwatch stays null; neither is read on that path.
    boolean traceEnabled = LOG.isTraceEnabled();
    if (traceEnabled)
    {
      seq = nextToolExecutionSeq();
      stopwatch = Stopwatch.createStarted();
      LOG.trace(
          "Executing tool [{}] [{}] in connector {}",
          toolAndConnector.params.getType(),
          seq,
          toolAndConnector.getConnectorId());
    }
    try
    {
      toolAndConnector.tool.execute(receiver, toolServices);
      if (traceEnabled)
      {
        LOG.trace(
            "Tool [{}] [{}] execution in connector {} took {}. Params: {}",
            toolAndConnector.params.getType(),
            seq,
            toolAndConnector.getConnectorId(),
            stopwatch.toString(),
            toolAndConnector.params.getLoggableJSON());
      }
    }
    catch (InsightsException e)
    {
      // A receiver implementing FailedResultCleaner can clean up before the ErrorResult is
      // delivered to it.
      if (receiver instanceof FailedResultCleaner)
      {
        ((FailedResultCleaner) receiver).cleanup();
      }
      // The error is recorded and not rethrown, so a failing execution never stops the loop in
      // executeSync, even for QUERY chains.
      receiver.update(new ErrorResult(
          e.getError(),
          toolAndConnector.getConnectorId()));

      LOG.error("Tool [{}] execution in connector {} failed. Params: {}",
          toolAndConnector.params.getType(),
          toolAndConnector.getConnectorId(),
          toolAndConnector.params.getLoggableJSON(),
          e);
    }
    catch (Exception e)
    {
      if (receiver instanceof FailedResultCleaner)
      {
        ((FailedResultCleaner) receiver).cleanup();
      }
      // Any other exception is wrapped as an unknown error so the receiver always gets an
      // ErrorResult.
      Error error = InsightsException.unknown(e).getError();
      receiver.update(
          new ErrorResult(error, toolAndConnector.getConnectorId()));

      LOG.error("Tool [{}] execution in connector {} failed. Params: {}",
          toolAndConnector.params.getType(),
          toolAndConnector.getConnectorId(),
          toolAndConnector.params.getLoggableJSON(),
          e);
    }
  }

  /**
   * Orders candidates as the parameters' own connector first, then the input results' connectors
   * in input order. Duplicates are kept: own connector "db1" with inputs from "db1" and "db2"
   * gives ["db1", "db1", "db2"].
   */
  private static List<String> getConnectorIds(
      List<Result> results,
      ToolParameters toolParameters)
  {
    List<String> connectorIds = new ArrayList<>();

    if (toolParameters.getConnectorId() != null)
    {
      connectorIds.add(toolParameters.getConnectorId());
    }

    for (Result result : results)
    {
      if (result.getConnectorId() != null)
      {
        connectorIds.add(result.getConnectorId());
      }
    }
    return connectorIds;
  }

  /**
   * Input ids with no result in the chain are skipped, so the list can be shorter than
   * getInputIds.
   */
  private static List<Result> getInputResults(
      ToolChain toolChain,
      ToolParameters toolParameters)
  {
    List<String> inputIds = toolParameters.getInputIds();
    List<Result> resultList = new ArrayList<>();
    for (String inputId : inputIds)
    {
      Result result = toolChain.get(inputId);
      if (result != null)
      {
        resultList.add(result);
      }
    }
    return resultList;
  }

  /**
   * Steps run in getToolParameters order, so each tool can find earlier tools' results in the
   * chain when createTool looks up its inputs.
   */
  protected void executeSync(ToolChain toolChain)
  {
    for (ToolParameters toolParameters : toolChain.getToolParameters())
    {
      ResultReceiver resultReceiver =
          toolChain.createResultReceiver(toolParameters);

      ToolServices toolServices = createToolServices();

      // Stays null if validation or creation fails before a connector is chosen, so that
      // ErrorResult carries no connector id.
      String connectorId = null;
      try
      {
        toolParameters.validate(toolChain);

        ToolAndConnector toolAndConnector =
            createTool(toolChain, toolParameters, resultReceiver);
        connectorId = toolAndConnector.getConnectorId();
        executeTool(toolAndConnector, resultReceiver, toolServices);
      }
      catch (InsightsException e)
      {
        resultReceiver.update(new ErrorResult(
            e.getError(),
            connectorId));

        LOG.error(
            "Tool creation failed: {}",
            toolParameters.getLoggableJSON(),
            e);

        // QUERY chains stop at the first tool that cannot be created. Other chains keep going,
        // leaving the ErrorResult in place for later tools that read it.
        if (toolChain.getExecutionType() == ExecutionType.QUERY)
        {
          throw e;
        }
      }
      catch (Exception e)
      {
        resultReceiver.update(
            new ErrorResult(new Error(Errors.UNKNOWN.getCode(),
                e.getMessage(), new HashMap<>()), connectorId));
        LOG.error("Tool creation failed: {}",
            toolParameters.getLoggableJSON(), e);

        if (toolChain.getExecutionType() == ExecutionType.QUERY)
        {
          // Throwables.propagate rethrows a RuntimeException unchanged and wraps a checked
          // exception in one.
          throw Throwables.propagate(e);
        }
      }
    }
  }

  /**
   * Created anew for each step. Its query service provider creates connectors through
   * connectorStore when asked, and the publisher is null when the single-argument constructor was
   * used.
   */
  private ToolServices createToolServices()
  {
    return new ToolServices()
    {
      @Override
      public QueryServiceProvider getQueryServiceProvider()
      {
        return new QueryServiceProvider(connectorStore::create);
      }

      @Override
      public FeatureServicePublisher getFeatureServicePublisher()
      {
        return featureServicePublisher;
      }
    };
  }

  protected void executeAsync(ToolChain toolChain)
  {
    // runs the tool chain synchronously
    executeSync(toolChain);
  }

  private ToolAndConnector createTool(
      ToolChain toolChain,
      ToolParameters toolParameters,
      ResultReceiver resultReceiver)
  {
    List<Result> inputResults = getInputResults(toolChain, toolParameters);
    List<String> connectorIds =
        getConnectorIds(inputResults, toolParameters);

    for (String connectorId : connectorIds)
    {
      Connector connector = connectorStore.create(connectorId);
      Optional<Tool> toolOptional =
          connector.getToolFactory()
              .createTool(
                  toolParameters,
                  toolChain,
                  toolChain.getExecutionType());
      if (toolOptional.isPresent())
      {
        // Records the chosen connector with an Empty result before the tool runs.
        resultReceiver.update(new Empty(-1, connectorId));
        return new ToolAndConnector(
            toolOptional.get(),
            connector,
            toolParameters);
      }
    }

    Optional<ErrorResult> errorOption =
        inputResults.stream()
            .filter(ErrorResult.class::isInstance)
            .map(ErrorResult.class::cast)
            .findFirst();
    // Only when no connector is named anywhere and an input failed does the tool just propagate
    // that input's error. If connectors are named but none supports the tool, the fallback below
    // is tried even when inputs failed.
    if (connectorIds.isEmpty() && errorOption.isPresent())
    {
      ErrorResult errorResult = errorOption.get();
      return new ToolAndConnector(
          new PropagateErrorTool(errorResult.getError()),
          null,
          toolParameters);
    }

    // If the fallback connector cannot build the tool either, InsightsException is thrown and
    // executeSync records it.
    Connector fallbackConnector = connectorStore.fallback();
    Tool tool =
        fallbackConnector.getToolFactory()
            .createTool(
                toolParameters,
                toolChain,
                toolChain.getExecutionType())
            .orElseThrow(() -> InsightsException
                .unknown("Default connector doesn't support tool"));

    resultReceiver.update(new Empty(-1, fallbackConnector.getId()));
    return new ToolAndConnector(tool, fallbackConnector, toolParameters);
  }

  private static final class ToolAndConnector
  {
    private final Tool tool;
    private final Connector connector;
    private final ToolParameters params;

    private ToolAndConnector(
        Tool tool,
        Connector connector,
        ToolParameters params)
    {
      this.tool = tool;
      this.connector = connector;
      this.params = params;
    }

    public String getConnectorId()
    {
      // Null for the error-propagating tool, which runs without a connector.
      return connector != null ? connector.getId() : null;
    }
  }
}
