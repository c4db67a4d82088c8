/*
 * Abstract base for the Insights REST handlers. Each handle method reads request parameters,
 * checks the caller where needed, and writes JSON, MessagePack or PBF output. The dataset, query
 * and executeSync handlers share one path: they parse the "tools" JSON, reject an empty list,
 * order it with ToolGraph, then run it inside a cancellable response through executeToolChain,
 * whose result is the output dataset of the last ordered tool. handleRunTask validates a page
 * item, then passes a refresh task to executeTaskAsync, which keeps a periodic heartbeat on the
 * portal task run until the task completes and then records its final status. Subclasses supply
 * the query service provider, the publisher, the heartbeat executor and the task runner.
 */
package com.esri.insights;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.CancellationServiceFactory;
import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ExportFormat;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.InvalidResultException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.RequestFormat;
import com.esri.insights.api.Result;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.Json;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.portal.LayerQueryService;
import com.esri.insights.portal.LayerQueryServiceProvider;
import com.esri.insights.portal.PortalScheduler;
import com.esri.insights.portal.PortalServiceItemFactory;
import com.esri.insights.portal.ServiceItem;
import com.esri.insights.tasks.RefreshPageTask;
import com.esri.insights.tasks.runner.Task;
import com.esri.insights.tasks.runner.TaskDefinition;
import com.esri.insights.tasks.runner.TaskExecutionException;
import com.esri.insights.tasks.runner.TaskTimeoutException;
import com.esri.insights.tools.QueryToolChain;
import com.esri.insights.tools.ToolGraph;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provide functionality for the servlets that handle the Insights REST API.
 */
public abstract class InsightsServiceImpl extends InsightsService {

  private static final Logger LOG = LoggerFactory.getLogger(InsightsServiceImpl.class);

  /**
   * Constructor for the Insights servlet base class
   *
   * @param request        the servlet request
   * @param response       the servlet response
   * @param requestContext the RequestContext
   */
  protected InsightsServiceImpl(HttpServletRequest request, HttpServletResponse response, RequestContext requestContext) {
    super(request, response, requestContext);
  }

  /**
   * Runs the ordered tools synchronously and returns the result stored under the last tool's
   * output dataset id. Callers must pass the list already in topological order so that the last
   * entry is the final step. An empty list would fail at get(size - 1), which is why every caller
   * rejects empty "tools" first.
   */
  private Result executeToolChain(ConnectorStore connectorStore, List<ToolParameters> orderedToolParameters, CancellationServiceFactory cancellationService) {
    ToolChainExecutor toolChainExecutor = new ToolChainExecutor(connectorStore, null, requestContext);
    QueryToolChain toolChain = new QueryToolChain(orderedToolParameters);
    toolChainExecutor.executeSync(toolChain, cancellationService);
    // For example, for a filter writing "d1" and an aggregate reading "d1" and writing "d2", the
    // ordered list ends with the aggregate, so "d2" is looked up.
    String resultDatasetId = orderedToolParameters.get(orderedToolParameters.size() - 1).getOutDataset();
    return toolChain.get(resultDatasetId);
  }

  /**
   * Throw error unless the token user is the owner of the item or an admin
   *
   * @param portalItemId Portal Item id
   */
  protected void requestByOwnerOrAdmin(String portalItemId) {
    // Only named users can pass; any other user type is rejected with a token-required error
    // before any portal lookup.
    RequestContext.User user = requestContext.getUser();
    if (user instanceof RequestContext.NamedUser) {
      RequestContext.NamedUser namedUser = (RequestContext.NamedUser) user;
      // Admins skip the ownership check, so the portal item is fetched only for non-admin named
      // users.
      if (!namedUser.isAdmin()) {
        RequestService requestService = createRequestService();
        String owner = new PortalServiceItemFactory(requestService).getItem(portalItemId).getOwner();
        // Compares the caller's name with the item's owner; a null owner never equals a name, so
        // that case also ends in 403.
        if (!namedUser.getName().equals(owner)) {
          throw RequestException.AuthenticationError.create(HttpServletResponse.SC_FORBIDDEN).orElseThrow();
        }
      }
    } else {
      throw new RequestException.AuthenticationError(RequestException.TOKEN_REQUIRED, "Token Required");
    }
  }

  /**
   * Throw error if the token user is not an admin
   */
  protected void checkAdminRequest() {
    // Unlike requestByOwnerOrAdmin, this accepts any user type whose isAdmin is true.
    if (!requestContext.getUser().isAdmin()) {
      throw new RequestException.AuthenticationError(HttpServletResponse.SC_FORBIDDEN, "Access denied");
    }
  }

  @Override
  protected void handleUpload() {

    // The file check follows the user check, so a missing or invalid upload fails with
    // IllegalStateException before the cancellable response starts.
    requireNamedUser();

    final UploadedFile uploadedFile = getUploadedFile();

    if (uploadedFile == null || !uploadedFile.isValid()) {
      throw new IllegalStateException("no file uploaded");
    }

    // Analysis and publishing run inside the cancellable JSON response, and success is written
    // only after publish returns without throwing.
    HttpServletResponseUtils.cancellableResponse(request, response, RequestFormat.JSON, (outputStream, cancellationServiceFactory) -> {

      // Declared outside the try so the finally block can pass it to cleanup; it stays null when
      // analyze throws.
      List<FeatureServicePublisherForFile.DataFile> dataFiles = null;

      try {
        // One cancellation service, built with no dataset id, is shared by analysis and
        // publishing, so a cancel stops whichever stage is running.
        CancellationService cancellationService = cancellationServiceFactory.build(null);
        InsightsFileUpload insightsFileUpload = new InsightsFileUpload(uploadedFile);
        dataFiles = insightsFileUpload.analyze(cancellationService);
        FeatureServicePublisherForFile featureServicePublisher = getFeatureServicePublisherForFile(createRequestService());
        // The target service URL comes directly from the "serviceUrl" request parameter.
        featureServicePublisher.publish(dataFiles, request.getParameter("serviceUrl"), cancellationService);

        RestApi.toJsonSilent(new Json().put("success", true), outputStream);
      } finally {
        // Runs on success, on failure and on cancellation, with dataFiles possibly still null.
        cleanUpAfterUpload(uploadedFile, dataFiles);
      }
    });
  }

  @Override
  protected void handleDownload() {

    // Download requires a named user, who is also handed to the exporter.
    RequestContext.NamedUser namedUser = requireNamedUser();

    // The "name" parameter is mandatory; without it requireNonNull throws before any header is
    // set.
    String filename = Objects.requireNonNull(request.getParameter("name"));
    // Download headers are set before the export starts, because the exporter writes directly into
    // the response body.
    HttpResponseHeader.setResponseFileDownload(response, filename, DownloadFileFormat.ZIP);

    // "layers" is a JSON array decoded into ExportLayer entries, and "exportFormat" selects the
    // output format.
    List<ExportLayer> exportLayers = JsonUtils.listFromJson(request.getParameter("layers"), ExportLayer.class);
    ExportFormat exportFormat = ExportFormat.fromString(request.getParameter("exportFormat"));
    CancellationService cancellationService = CancellationService.noop(); //TODO thread this from the request
    try {
      new FeatureServiceExporter(request.getParameter("itemId"), exportLayers, exportFormat, createRequestService(), request.getParameter("serviceToken"), namedUser, request.getParameter("errorMessage"), getQueryServiceProvider())
          .writeDataToStream(response.getOutputStream(), cancellationService);
    } catch (IOException e) {
      // Stream failures are rethrown as InsightsException.
      throw InsightsException.propagate(e);
    }
  }

  protected abstract LayerQueryServiceProvider getQueryServiceProvider();

  @Override
  protected void handleDataset() {

    // The tool list is parsed and ordered before the response is opened, so an empty or malformed
    // list fails as an ordinary request error.
    String toolsJson = request.getParameter("tools");
    List<ToolParameters> tools = JsonUtils.listFromJson(toolsJson, ToolParameters.class);
    if (tools.isEmpty()) throw Errors.INVALID_PARAMETER.exception();
    List<ToolParameters> orderedToolParameters = ToolGraph.topologicalOrder(tools);

    // The connector store is created once per request and shared by every tool in the chain.
    ConnectorStore connectorStore = getConnectorStore(createRequestService());
    HttpServletResponseUtils.cancellableResponse(request, response, RequestFormat.JSON, (outputStream, cancellationService) -> {
      Result result = executeToolChain(connectorStore, orderedToolParameters, cancellationService);
      // The whole Result, whatever its type, is serialized as JSON.
      RestApi.toJsonSilent(result, outputStream);
    });
  }

  @Override
  protected void handleQuery() {
    // Follows the same parse-and-order steps as handleDataset, but the chain's result must be a
    // Dataset, which is then queried with the request's query parameters.
    String toolsJson = request.getParameter("tools");
    List<ToolParameters> tools = JsonUtils.listFromJson(toolsJson, ToolParameters.class);
    if (tools.isEmpty()) throw Errors.INVALID_PARAMETER.exception();
    List<ToolParameters> orderedToolParameters = ToolGraph.topologicalOrder(tools);

    ConnectorStore connectorStore = getConnectorStore(createRequestService());
    // The "f" parameter picks the output encoding; any value other than MESSAGE_PACK or PBF falls
    // through to the JSON feature set.
    RequestFormat format = RequestFormat.fromString(request.getParameter("f"));
    HttpServletResponseUtils.cancellableResponse(request, response, format, (outputStream, cancellationServiceFactory) -> {
      Result result = executeToolChain(connectorStore, orderedToolParameters, cancellationServiceFactory);
      if (result instanceof Dataset) {
        Dataset<?> dataset = (Dataset<?>) result;
        // This is the same id that executeToolChain used to fetch the result; here it labels the
        // query and keys its cancellation service.
        String datasetId = orderedToolParameters.get(orderedToolParameters.size() - 1).getOutDataset();
        Query query = new Query(connectorStore, requestContext);
        if (format == RequestFormat.MESSAGE_PACK) {
          // The MessagePack and PBF writers stream into the output themselves, while the JSON
          // branch returns a feature set that is then serialized.
          query.queryMsgPack(datasetId, dataset, Query.getQueryParameters(request), null, null, outputStream, cancellationServiceFactory.build(datasetId));
        } else if (format == RequestFormat.PBF) {
          query.queryPBFFeatureSet(datasetId, dataset, Query.getQueryParameters(request), null, null, outputStream, cancellationServiceFactory.build(datasetId));
        } else {
          RestApi.toJsonSilent(query.queryFeatureSet(datasetId, dataset, Query.getQueryParameters(request), null, null, cancellationServiceFactory.build(datasetId)), outputStream);
        }
      } else if (result instanceof ErrorResult) {
        throw new InvalidResultException(((ErrorResult) result).getError());
      } else {
        throw Errors.NON_QUERYABLE_RESULT.exception("resultType", result.getType());
      }
    });
  }

  @Override
  protected void handleCanQuery() {
    // Reports whether the layer at "url" is hosted. A query service that cannot be created or
    // asked yields false rather than an error.
    String url = request.getParameter("url");
    boolean canQuery;
    try {
      LayerQueryService queryService = getQueryServiceProvider().getQueryService(url, null);
      canQuery = queryService.isHosted();
    } catch (Exception e) {
      // The failure is logged only at trace level, and the response still succeeds with canQuery
      // false.
      LOG.trace("Failed to determine if layer {} can be queried directly, assuming it's not: {}", url, e);
      canQuery = false;
    }
    Json json = new Json()
        .put("canQuery", canQuery);
    // Written through sendResponseJson, which may gzip the body.
    sendResponseJson(json);
  }

  @Override
  protected void handleExecuteSync() {
    // Follows the same flow as handleDataset, except that an empty list is reported as an invalid
    // "tools" parameter.
    String json = request.getParameter("tools");
    List<ToolParameters> tools = JsonUtils.listFromJson(json, ToolParameters.class);
    if (tools.isEmpty()) {
      throw InsightsException.invalidParameters("tools");
    }
    List<ToolParameters> orderedToolParameters = ToolGraph.topologicalOrder(tools);

    ConnectorStore connectorStore = getConnectorStore(createRequestService());
    HttpServletResponseUtils.cancellableResponse(request, response, RequestFormat.JSON, (outputStream, cancellationService) -> {
      Result result = executeToolChain(connectorStore, orderedToolParameters, cancellationService);
      RestApi.toJsonSilent(result, outputStream);
    });
  }

  /**
   * Create a refresh page task definition for asynchronous execution
   *
   * @param taskId     The task id to store the task run with
   * @param runId      Tasks run id
   * @param pageItemId Insights page item id
   * @param token      Execution auth token
   * @return The task definition
   */
  protected abstract TaskDefinition<RefreshPageTask.RefreshPageArgs, RefreshPageTask.RefreshPageResult> createRefreshPageTask(String taskId, String runId, String pageItemId, String token);

  @Override
  protected void handleRunTask() {
    // Only a named user can schedule a refresh. Their token is embedded in the task definition and
    // is also used to start the task.
    RequestContext.NamedUser user = requireNamedUser();
    RequestService requestService = createRequestService();

    String type = request.getParameter("type");
    String itemId = request.getParameter("itemId");
    String runId = request.getParameter("runId");
    String taskId = request.getParameter("taskId");

    // Only the "refreshPage" task type is accepted.
    if (!"refreshPage".equals(type)) {
      throw InsightsException.invalidParameters("type", "expected 'refreshPage' but was '" + type + "'");
    }

    // The item must be an Insights Page owned by the caller; unlike requestByOwnerOrAdmin, admins
    // get no exemption here.
    ServiceItem item = new PortalServiceItemFactory(requestService).getItem(itemId);
    if (!"Insights Page".equals(item.getType())) {
      throw InsightsException.unknown("Expected attached item to be an 'Insights Page' for a 'refreshPage' task but was '" + item.getType() + "'.");
    }
    if (!user.getName().equals(item.getOwner())) {
      throw Errors.ACCESS_FORBIDDEN.exception("code", "PageOwner", "phrase", item.getOwner());
    }

    // taskId and runId come from the request unchanged and identify the portal task run that the
    // heartbeat and the final status update both edit.
    TaskDefinition<RefreshPageTask.RefreshPageArgs, RefreshPageTask.RefreshPageResult> taskDef = createRefreshPageTask(taskId, runId, itemId, user.getToken().toString());
    PortalScheduler scheduler = new PortalScheduler(requestService, user);
    // Returns as soon as the task is started and its heartbeat scheduled, so the response reports
    // success without waiting for the refresh to finish.
    executeTaskAsync(scheduler, user.getToken().toString(), taskDef);

    try {
      sendResponse(new Json().put("success", true));
      response.setStatus(HttpServletResponse.SC_OK);
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  /**
   * While the task runs, heartbeats mark the task run as EXECUTING every 10 minutes.
   */
  private static final long TASK_HEARTBEAT_PERIOD = 10;
  private static final TimeUnit TASK_HEARTBEAT_PERIOD_UNIT = TimeUnit.MINUTES;

  private void executeTaskAsync(PortalScheduler scheduler, String accessToken, TaskDefinition<RefreshPageTask.RefreshPageArgs, RefreshPageTask.RefreshPageResult> taskDef) {
    // Spreads first heartbeats across runs. The sign bit of the run id's hash is cleared and the
    // value is reduced modulo 10, giving a phase of 0 to 9 and an initial delay of 5 to 14
    // minutes. For example, a hash of -7 becomes 2147483641, which gives phase 1 and a first
    // heartbeat after 6 minutes.
    long phase = (taskDef.getRunId().hashCode() & Integer.MAX_VALUE) % TASK_HEARTBEAT_PERIOD;
    long initialDelay = 5 + phase;

    // The lock and the done flag keep a heartbeat from overwriting the final status. The final
    // edit and setting done happen together under the lock, so a heartbeat that runs afterwards
    // sees done and skips its edit.
    Object runLock = new Object();
    AtomicBoolean done = new AtomicBoolean(false);

    ScheduledFuture<?> heartbeat = getTaskHeartbeatExecutor().scheduleAtFixedRate(
        () -> {
          synchronized (runLock) {
            if (!done.get()) {
              scheduler.editTaskRun(taskDef.getTaskId(), taskDef.getRunId(), PortalScheduler.RunStatus.EXECUTING, new Json().toJsonNode());
            }
          }
        },
        initialDelay, TASK_HEARTBEAT_PERIOD, TASK_HEARTBEAT_PERIOD_UNIT
    );

    // Started before the task so the logged duration covers the whole run.
    Stopwatch taskDuration = Stopwatch.createStarted();
    CompletableFuture<RefreshPageTask.RefreshPageResult> task = startTask(accessToken, taskDef).result();
    // Stops further heartbeats once the task completes either way. Passing false lets an edit
    // already in progress finish, and the lock and done flag then order it before the final edit.
    task.whenComplete((success, error) -> heartbeat.cancel(false));
    // Success is judged by a non-null result, so a task that completes with a null value is logged
    // as a failure.
    task.whenComplete((success, error) -> {
      if (success != null) {
        LOG.info("Page {} updated in {}.", taskDef.getArgs().getPageItemId(), taskDuration);
      } else {
        LOG.error(String.format("Page %s failed to update after %s.", taskDef.getArgs().getPageItemId(), taskDuration), error);
      }
    });
    // Maps any failure to an Error result so that the next step always records a final status.
    // InsightsException passes through unchanged, execution failures become AUTO_UPDATE_FAILED,
    // timeouts become AUTO_UPDATE_TIMED_OUT with the timeout and its lower-case unit, and anything
    // else becomes an unknown error.
    task.exceptionally(thrown -> {
      InsightsException e;
      if (thrown instanceof InsightsException) {
        e = (InsightsException) thrown;
      } else if (thrown instanceof TaskExecutionException) {
        e = Errors.AUTO_UPDATE_FAILED.exception("itemId", taskDef.getArgs().getPageItemId(), "reason", thrown.getMessage());
      } else if (thrown instanceof TaskTimeoutException) {
        e = new InsightsException(Errors.AUTO_UPDATE_TIMED_OUT.buildError(Map.of("itemId", taskDef.getArgs().getPageItemId(), "timeout", ((TaskTimeoutException) thrown).getTimeout(), "units", ((TaskTimeoutException) thrown).getTimeoutUnit().toString().toLowerCase(Locale.ENGLISH))));
      } else {
        e = InsightsException.unknown("Error updating page: " + taskDef.getArgs().getPageItemId(), thrown);
      }
      return new RefreshPageTask.RefreshPageResult.Error(e.getError());
    }).thenApply(result -> {
      synchronized (runLock) {
        // SUCCEEDED or FAILED follows the result's wasSuccessful, and the whole result is stored
        // as the run's JSON.
        scheduler.editTaskRun(taskDef.getTaskId(), taskDef.getRunId(), result.wasSuccessful() ? PortalScheduler.RunStatus.SUCCEEDED : PortalScheduler.RunStatus.FAILED, JsonUtils.toJsonNode(result));
        done.set(true);
      }
      return result;
    });
  }

  /**
   * Writes the object as UTF-8 JSON, gzip-compressed when the client's Accept-Encoding mentions
   * gzip.
   */
  private void sendResponseJson(Object jsonSeriablizableObject) {

    response.setContentType("application/json;charset=utf-8");

    try {
      String encodings = request.getHeader("Accept-Encoding");
      OutputStream out;
      // This is a plain substring test, so any header value containing "gzip" turns on
      // compression.
      if (encodings != null && encodings.contains("gzip")) {
        // Set before the first byte is written, because headers cannot change once the response is
        // committed.
        response.setHeader("Content-Encoding", "gzip");
        out = new GZIPOutputStream(response.getOutputStream());
      } else {
        out = response.getOutputStream();
      }
      RestApi.toJson(jsonSeriablizableObject, out);
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  /**
   * Get a configured instance of a {@link FeatureServicePublisherForFile}
   *
   * @param requestService Request service for the feature service publisher
   * @return The configured service publisher
   */
  protected abstract FeatureServicePublisherForFile getFeatureServicePublisherForFile(RequestService requestService);

  /**
   * Get an executor for scheduling task heartbeat and progress messages
   *
   * @return The task heartbeat executor
   */
  protected abstract ScheduledExecutorService getTaskHeartbeatExecutor();

  /**
   * Start a task with the task runner
   *
   * @param accessToken    Execution auth token
   * @param taskDefinition Definition of the task to start
   * @param <A>            Task argument type
   * @param <R>            Task result type
   * @return The executing task
   */
  protected abstract <A, R> Task<A, R> startTask(String accessToken, TaskDefinition<A, R> taskDefinition);

}
