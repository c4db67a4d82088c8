/*
 * Serves one HTTP request against a workspace. handle pops path segments from a copy of the path
 * list and dispatches to a handler, and handleDataset handles the nested dataset routes. Each
 * handler reads servlet request parameters and delegates to WorkspaceService, Query or
 * FeatureServicePublisher. Most handlers write their answer through sendResponseJson, which gzips
 * when the client accepts it. Handlers that change or publish data first call
 * verifyRequestMadeByOwner, so they fail before any service call when the supplier reports false.
 */
package com.esri.insights;

import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.Result;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.FileUploadDetails;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.responses.PortalItem;
import com.esri.insights.tools.ToolGraph;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.NotImplementedException;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class WorkspaceResource {

  // Buffer size for the gzip stream used only by the msgpack query output.
  public static final int GZIP_BUFFER_SIZE = 8 * 1024;
  private final static Logger LOG = LoggerFactory.getLogger(WorkspaceResource.class);
  protected final WorkspaceService workspaceService;
  protected final Query query;
  protected final HttpServletRequest request;
  protected final HttpServletResponse response;
  private final UploadedFile uploadedFile;
  // Evaluated on every verifyRequestMadeByOwner call, not at construction.
  private final Supplier<Boolean> requestMadeByOwner;


  public WorkspaceResource(WorkspaceService workspaceService, Query query, HttpServletRequest request,
                           HttpServletResponse response, UploadedFile uploadedFile,
                           Supplier<Boolean> requestMadeByOwner) {
    this.workspaceService = workspaceService;
    this.query = query;
    this.response = response;
    this.request = request;
    this.uploadedFile = uploadedFile;
    this.requestMadeByOwner = requestMadeByOwner;
  }

  // Throws an Error rather than an exception, naming the leftover segments: ["a","b"] gives
  // "Invalid path: /a/b".
  private static void throwIfNonEmptyRemainingPath(Deque<String> path) {
    if (!path.isEmpty()) {
      throw new IllegalAccessError("Invalid path: /" + path.stream().collect(Collectors.joining("/")));
    }
  }

  private static void handleValidate(String dataset) {
    throw new NotImplementedException("handleValidate: " + dataset);
  }

  private static void handleLastSession() {
    throw new NotImplementedException("handleLastSession");
  }

  private static void handleUpgrade() {
    throw new NotImplementedException("handleUpgrade");
  }

  // An empty path returns workspace info. Otherwise the first segment picks the operation, and
  // every branch except "dataset" rejects extra trailing segments.
  public void handle(final List<String> path) {

    // The copy lets segments be popped without changing the caller's list.
    Deque<String> pathParts = new LinkedList<>(path);
    if (pathParts.isEmpty()) {
      handleGetWorkspaceInfo();
    } else {
      final String pathPart = pathParts.pop();
      switch (pathPart) {
        case "upload":
          throwIfNonEmptyRemainingPath(pathParts);
          handleUpload();
          break;
        case "execute":
          throwIfNonEmptyRemainingPath(pathParts);
          handleExecute();
          break;
        case "executeSync":
          throwIfNonEmptyRemainingPath(pathParts);
          handleExecuteSync();
          break;
        case "deleteDatasets":
          throwIfNonEmptyRemainingPath(pathParts);
          handleDeleteDatasets();
          break;
        case "dataset":
          handleDataset(pathParts);
          break;
        case "lastsession":
          throwIfNonEmptyRemainingPath(pathParts);
          handleLastSession();
          break;
        case "createPage":
          throwIfNonEmptyRemainingPath(pathParts);
          handleCreatePage();
          break;
        case "updatePage":
          throwIfNonEmptyRemainingPath(pathParts);
          handleUpdatePage();
          break;
        case "createCopy":
          throwIfNonEmptyRemainingPath(pathParts);
          handleCreateCopy();
          break;
        case "settings":
          throwIfNonEmptyRemainingPath(pathParts);
          handleSettings();
          break;
        case "upgrade":
          throwIfNonEmptyRemainingPath(pathParts);
          handleUpgrade();
          break;
        case "query":
          throwIfNonEmptyRemainingPath(pathParts);
          handleQuery();
          break;
        case "createPackage":
          throwIfNonEmptyRemainingPath(pathParts);
          handlePackageItem();
          break;
        default:
          throw new UnsupportedOperationException("Unknown URL: " + pathPart);
      }
    }
  }

  // ["abc"] returns the info for result "abc". ["abc","publish"] publishes it, and an empty
  // remainder is rejected as "/dataset".
  private void handleDataset(Deque<String> remainingPath) {
    if (remainingPath.isEmpty()) {
      throw new UnsupportedOperationException("/dataset");
    }

    final String datasetId = remainingPath.pop();
    if (remainingPath.isEmpty()) {
      handleGetResultInfo(datasetId);
    } else {
      switch (remainingPath.pop()) {
        case "publish":
          throwIfNonEmptyRemainingPath(remainingPath);
          handlePublish(datasetId);
          break;
        case "validate":
          throwIfNonEmptyRemainingPath(remainingPath);
          handleValidate(datasetId);
          break;
        default:
          throw new UnsupportedOperationException("Unknown dataset operation");
      }
    }
  }

  // The owner check runs before the lookup. The result must be a Dataset, and the "name" and
  // "fieldOverrides" (a JSON list) parameters are passed through to the publisher.
  private void handlePublish(String datasetId) {
    verifyRequestMadeByOwner();
    final Result result = workspaceService.get(datasetId);
    if (!(result instanceof Dataset)) {
      throw InsightsException.unknown("Can only publish datasets.");
    }
    sendResponseJson(workspaceService.getFeatureServicePublisher().publishFeatureService(datasetId,
            (Dataset) result,
            null,
            request.getParameter("name"),
            JsonUtils.listFromJson(request.getParameter("fieldOverrides"), FeatureServicePublisher.FieldOverride.class)));
  }

  private void handleGetWorkspaceInfo() {
    sendResponseJson(workspaceService.workspaceInfo());
  }

  private void handleUpload() {
    verifyRequestMadeByOwner();

    FileUploadDetails resp = workspaceService.upload(uploadedFile);
    sendResponseJson(resp.getResult());
  }

  // An empty "tools" list is rejected before anything runs, and the combined result is written as
  // JSON.
  private void handleExecuteSync() {
    final String json = request.getParameter("tools");
    List<ToolParameters> tools = JsonUtils.listFromJson(json, ToolParameters.class);
    if (tools.isEmpty()) {
      throw InsightsException.invalidParameters("tools");
    }

    sendResponseJson(workspaceService.executeSync(tools));
  }


  // The owner check comes first. Tools must be non-empty, and "outDatasets" is parsed as a JSON
  // string list and sent with the tools as one asynchronous request.
  private void handleExecute() {
    verifyRequestMadeByOwner();

    final String json = request.getParameter("tools");
    List<ToolParameters> tools = JsonUtils.listFromJson(json, ToolParameters.class);
    if (tools.isEmpty()) {
      throw InsightsException.invalidParameters("tools");
    }

    final String outDatasets = request.getParameter("outDatasets");
    List<String> outDatasetIds = JsonUtils.listFromJson(outDatasets, String.class);

    sendResponseJson(workspaceService.executeASync(new ExecuteRequest(tools, outDatasetIds)));
  }

  // When "tools" is given, the tools are executed in dependency order. The queried dataset id then
  // becomes the out dataset of the last ordered tool, overriding the "dataset" parameter.
  protected void handleQuery() {
    final Stopwatch stopwatch = Stopwatch.createStarted();

    String datasetId = request.getParameter("dataset");
    final String toolsJson = request.getParameter("tools");
    List<ToolParameters> tools = JsonUtils.listFromJson(toolsJson, ToolParameters.class);
    Result result;
    if (!tools.isEmpty()) {
      final List<ToolParameters> orderedToolParameters = ToolGraph.topologicalOrder(tools);
      result = workspaceService.executeSync(orderedToolParameters);

      datasetId = Iterables.getLast(orderedToolParameters)
              .getOutDataset();

    } else {
      result = workspaceService.get(datasetId);
    }

    // Only a Dataset can be queried. An ErrorResult is rethrown as its own error, and any other
    // result type is rejected with its JSON in the message.
    if (result instanceof Dataset) {
      final Dataset dataset = (Dataset) result;
      final Map<String, String> requestParameters = getRequestParameters();
      final String format = requestParameters.get("f");
      // f=msgpack, in any case, streams binary output. Any other value, or no "f", yields JSON.
      if ("msgpack".equalsIgnoreCase(format)) {
        handleQueryMsgPack(datasetId, dataset, requestParameters);
      } else {
        sendResponseJson(query.queryFeatureSet(datasetId, dataset, requestParameters, null, null));
      }
      // Timing is logged only on the Dataset path.
      LOG.trace("/Query took " + stopwatch.toString());
    } else if (result instanceof ErrorResult) {
      throw InsightsException.fromError(((ErrorResult) result).getError());
    } else {
      throw new UnsupportedOperationException("Unexpected result in query operation: " + JsonUtils.toJson(result));
    }
  }

  // The content type and encoding header are set before the body stream is taken. Query then
  // writes directly into that stream, gzip-wrapped when Accept-Encoding contains "gzip".
  protected void handleQueryMsgPack(String datasetId, Dataset dataset,
                                    Map<String, String> requestParameters) {
    try {
      response.setContentType("application/x-msgpack");
      OutputStream out;
      String encodings = request.getHeader("Accept-Encoding");
      if (encodings != null && encodings.contains("gzip")) {
        response.setHeader("Content-Encoding", "gzip");
        out = new GZIPOutputStream(response.getOutputStream(), GZIP_BUFFER_SIZE);
      } else {
        out = response.getOutputStream();
      }
      query.queryMsgPack(datasetId, dataset, requestParameters, null, null, out);
    } catch (IOException e) {
      // Rethrows the IOException unchecked so callers need no throws clause.
      throw Throwables.propagate(e);
    }
  }

  // "item", "datasets" and "type" must all be non-empty. The type is upper-cased with the English
  // locale before enum lookup, so an unknown name makes valueOf throw IllegalArgumentException.
  // The service is handed the response and writes the package itself.
  private void handlePackageItem() {
    verifyRequestMadeByOwner();
    String itemJson = request.getParameter("item");
    String datasetsJson = request.getParameter("datasets");
    String typeParam = request.getParameter("type");
    if (!Strings.isNullOrEmpty(itemJson) && !Strings.isNullOrEmpty(datasetsJson) && !Strings.isNullOrEmpty(typeParam)) {
      InsightsPackage.PackageType type = InsightsPackage.PackageType.valueOf(typeParam.toUpperCase(Locale.ENGLISH));
      workspaceService.createPackage(type, response, itemJson, datasetsJson);
    } else {
      throw Errors.PACKAGE_ITEM_FAILED.exception("reason", "Invalid parameters");
    }
  }

  protected void handleDeleteDatasets() {
    verifyRequestMadeByOwner();
    workspaceService.deleteDatasets(JsonUtils.listFromJson(request.getParameter("datasets"), String.class));
    // Replies {"success":true} once deletion returns without throwing.
    sendResponseJson(new ObjectNode(JsonNodeFactory.instance).put("success", true));
  }

  private void handleCreatePage() {
    verifyRequestMadeByOwner();
    String targetWorkspaceName = request.getParameter("name");
    String datasetsJson = request.getParameter("datasets");
    String useLiveData = request.getParameter("useLiveData");
    String targetPortalUrl = request.getParameter("targetPortalUrl");
    String targetPortalToken = request.getParameter("targetPortalToken");

    PortalItem portalItem;
    // Only when both the target portal URL and token are non-empty is the page packaged and shared
    // to that portal. Otherwise it is created locally from the same name, datasets and useLiveData
    // values.
    if (!Strings.isNullOrEmpty(targetPortalUrl) && !Strings.isNullOrEmpty(targetPortalToken)) {
      portalItem = handleSharePagePackage(targetWorkspaceName, datasetsJson, targetPortalUrl, targetPortalToken, useLiveData);
    } else {
      portalItem = workspaceService.createPage(targetWorkspaceName, datasetsJson, useLiveData);
    }

    sendResponseJson(portalItem);
  }

  // Also needs a non-empty "item" parameter and datasets JSON, otherwise it fails with
  // PACKAGE_ITEM_FAILED.
  private PortalItem handleSharePagePackage(String targetWorkspaceName, String snapshotsJson,
                                            String targetPortalUrl, String targetPortalToken,
                                            String useLiveData) {
    verifyRequestMadeByOwner();
    String itemJson = request.getParameter("item");
    if (!Strings.isNullOrEmpty(itemJson) && !Strings.isNullOrEmpty(snapshotsJson)) {
      return workspaceService.packageAndSharePage(targetWorkspaceName,
              itemJson,
              snapshotsJson,
              targetPortalUrl,
              targetPortalToken,
              useLiveData);
    } else {
      throw Errors.PACKAGE_ITEM_FAILED.exception("reason", "Invalid parameters");
    }
  }


  // Parameters are passed to the service unvalidated, and the updated portal item is echoed back.
  private void handleUpdatePage() {
    verifyRequestMadeByOwner();

    String datasetsJson = request.getParameter("datasets");
    String useLiveData = request.getParameter("useLiveData");
    String itemId = request.getParameter("itemId");

    PortalItem portalItem = workspaceService.updatePage(datasetsJson, useLiveData, itemId);
    sendResponseJson(portalItem);
  }


  private void handleCreateCopy() {
    String targetWorkspaceName = request.getParameter("name");
    PortalItem portalItem = workspaceService.createCopy(targetWorkspaceName);
    sendResponseJson(portalItem);
  }

  private void handleSettings() {
    // Returns every setting keyed in lower case.
    sendResponseJson(SettingsProvider.INSTANCE.getAllWithLowerCaseKeys());
  }

  protected void handleGetResultInfo(String dataset) {
    sendResponseJson(workspaceService.get(dataset));
  }

  // Keeps only parameters with exactly one value: ?f=json&x=1&x=2 yields {f=json}, dropping x.
  protected Map<String, String> getRequestParameters() {
    //noinspection unchecked
    return (Map<String, String>) request.getParameterMap()
            .entrySet()
            .stream()
            .filter(e -> e.getValue() != null && e.getValue().length == 1)
            .collect(
                    Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue()[0]));
  }

  // gzip is chosen when the Accept-Encoding header merely contains "gzip". In that case the
  // Content-Encoding header is set before serialising.
  protected void sendResponseJson(Object jsonSeriablizableObject) {
    response.setContentType("application/json");
    try {
      OutputStream out;
      String encodings = request.getHeader("Accept-Encoding");
      if (encodings != null && encodings.contains("gzip")) {
        response.setHeader("Content-Encoding", "gzip");
        out = new GZIPOutputStream(response.getOutputStream());
      } else {
        out = response.getOutputStream();
      }

      RestApi.toJson(jsonSeriablizableObject, out);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  // A false answer from the supplier stops the handler with IllegalStateException "Access denied".
  protected void verifyRequestMadeByOwner() {
    if (!requestMadeByOwner.get()) {
      throw new IllegalStateException("Access denied");
    }
  }
}
