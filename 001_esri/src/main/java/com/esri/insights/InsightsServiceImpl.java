/*
 * Servlet request handlers for an Insights service, each reading its inputs from request
 * parameters and writing its result to the response. Upload, download, package import, package
 * failure, placeholder page and can-query first validate the portal token through
 * checkAuthorizationAndGetUser. The subclass supplies the uploaded file, publisher, workspace,
 * package importer, query service provider and the choice of add-feature-layer tools. The dataset,
 * query and execute handlers parse a JSON tool list, sort it with ToolGraph, and run it through
 * executeToolChain, which may answer with remote layers itself. JSON and MessagePack responses are
 * gzip-compressed whenever the Accept-Encoding header mentions gzip.
 */
package com.esri.insights;

import com.esri.insights.api.Empty;
import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ExportFormat;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.Result;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.CSVFile;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.Json;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.json.RestApi;
import com.esri.insights.connectors.remote.RemoteLayer;
import com.esri.insights.portal.LayerQueryService;
import com.esri.insights.portal.LayerQueryServiceProvider;
import com.esri.insights.tools.ImportInsightsPackage;
import com.esri.insights.tools.QueryToolChain;
import com.esri.insights.tools.ToolGraph;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base whose handlers share the request and response fields inherited from
 * InsightsService; concrete subclasses fill in the abstract factory methods at the bottom.
 */
public abstract class InsightsServiceImpl extends InsightsService {

  /**
   * Buffer size for the gzip stream in handleMessagePack only; sendResponseJson builds its
   * GZIPOutputStream with the default buffer.
   */
  public static final int GZIP_BUFFER_SIZE = 8 * 1024;
  private static final Logger LOG = LoggerFactory.getLogger(InsightsServiceImpl.class);

  public InsightsServiceImpl(HttpServletRequest request, HttpServletResponse response) {
    super(request, response);
  }

  /**
   * Fails fast with TOKEN_REQUIRED when the token parameter is null, empty or whitespace,
   * otherwise asks the portal for /portals/self and builds the caller's identity from that reply.
   * A RequestException whose code maps to an AuthenticationError is rethrown as that error; any
   * other code is propagated unchecked.
   */
  private UserSelf checkAuthorizationAndGetUser() {
    if (StringUtils.isBlank(request.getParameter("token"))) {
      throw new RequestException.AuthenticationError(RequestException.TOKEN_REQUIRED, "Token Required");
    }
    RequestService requestService = createRequestService();
    try {
      JsonNode self = requestService.portal().get("/portals/self").cache().send();
      String userName = self.at("/user/username").asText();
      String userRole = self.at("/user/role").asText();
      String adminRole = "org_admin";
      String legacyAdminRole = "account_admin";
      // Role matching ignores case, so "ORG_ADMIN" or "Account_Admin" both mark the user as admin;
      // any other role, such as "org_user", gives false.
      boolean isAdminUser = userRole.equalsIgnoreCase(adminRole) || userRole.equalsIgnoreCase(legacyAdminRole);
      return new UserSelf(
          userName,
          isAdminUser,
          self.at("/user/orgId").asText(),
          self.at("/maxTokenExpirationMinutes").asInt());
    } catch (RequestException e) {
      Optional<RequestException.AuthenticationError> authenticationError =
          RequestException.AuthenticationError.create(e.getCode());
      if (authenticationError.isPresent()) {
        throw authenticationError.get();
      } else {
        throw Throwables.propagate(e);
      }
    }
  }

  @Override
  protected void handleUpload() {
    // Called only for its side effect of throwing on a missing or rejected token; the returned
    // user is not needed here.
    checkAuthorizationAndGetUser();
    UploadedFile uploadedFile = getUploadedFile();
    // A null upload and an upload reporting itself invalid are both rejected with the same
    // IllegalStateException.
    if (uploadedFile != null && uploadedFile.isValid()) {
      InsightsFileUpload insightsFileUpload = new InsightsFileUpload(uploadedFile);
      List<CSVFile> csvFiles = insightsFileUpload.upload();
      FeatureServicePublisherForFile featureServicePublisher = getFeatureServicePublisher(createRequestService());
      // The CSV files from the upload are published to the serviceUrl parameter as given; status
      // 200 is set only after publish returns.
      featureServicePublisher.publish(csvFiles, request.getParameter("serviceUrl"));
      response.setStatus(HttpServletResponse.SC_OK);
    } else {
      throw new IllegalStateException("no file uploaded");
    }
  }

  @Override
  protected void handleDownload() throws IOException {
    UserSelf currentUser = checkAuthorizationAndGetUser();
    // A missing name parameter throws NullPointerException before any header is set on the
    // response.
    String filename = Objects.requireNonNull(request.getParameter("name"));
    response.setContentType("application/octet-stream");
    // URLEncoder encodes spaces as "+", so they are replaced with %20 to suit the RFC 5987
    // filename* form; for example "my data" becomes "my%20data.zip" in both filename fields.
    response.setHeader("Content-Disposition", String.format("attachment; filename=%1$s.zip; filename*=utf-8''%1$s.zip",
        URLEncoder.encode(filename, StandardCharsets.UTF_8.name()).replace("+", "%20")));
    ExportFormat exportFormat = ExportFormat.fromString(request.getParameter("exportFormat"));
    List<ExportLayer> exportLayers = JsonUtils.listFromJson(request.getParameter("layers"), ExportLayer.class);
    RequestService requestService = createRequestService();
    FeatureServiceDownload featureServiceDownload = new FeatureServiceDownload(
        request.getParameter("itemId"), exportLayers, exportFormat, requestService,
        request.getParameter("serviceToken"), currentUser, request.getParameter("errorMessage"),
        getQueryServiceProvider()
    );
    // The download writes its zip output straight to the servlet output stream; content type and
    // disposition must already be set.
    featureServiceDownload.download(response.getOutputStream());
  }

  /**
   * Supplies the query service lookup used by downloads and by handleCanQuery.
   */
  protected abstract LayerQueryServiceProvider getQueryServiceProvider();

  @Override
  protected void handleImportInsightsPackage() {
    // The token check runs outside the try block, so authentication errors escape unchanged
    // instead of becoming PACKAGE_IMPORTER_FAILED.
    UserSelf currentUser = checkAuthorizationAndGetUser();
    try {
      UploadedFile uploadedFile = getUploadedFile();
      // This IllegalStateException is caught by the generic handler below and reported as
      // PACKAGE_IMPORTER_FAILED with reason "no file uploaded".
      if (uploadedFile == null || !uploadedFile.isValid()) {
        throw new IllegalStateException("no file uploaded");
      }
      JsonNode params = JsonUtils.toJsonNode(request.getParameter("createParameters"));
      // A createParameters object without a name field makes get return null, so the resulting
      // NullPointerException also surfaces as PACKAGE_IMPORTER_FAILED.
      String itemName = params.get("name").textValue();

      RequestService requestService = createRequestService();

      ImportInsightsPackage importer = getInsightsPackageImporter(uploadedFile);

      // The presence of an itemId field alone chooses between updating that existing portal item
      // and creating a new one.
      boolean updateExistingItem = params.has("itemId");

      JsonNode workspaceItem;
      if (updateExistingItem) {
        String itemId = params.get("itemId").textValue();
        workspaceItem = PortalServices.getWorkspaceItem(requestService, currentUser.getUserName(), itemId);
      } else {
        JsonNode createParameters;
        // Pages are created with itemType "Insights Page"; workbooks send only the name; any other
        // package type ends as PACKAGE_IMPORTER_FAILED through the catch below.
        if (importer.getPackageType() == InsightsPackage.PackageType.PAGE) {
          createParameters = new Json()
              .put("name", itemName)
              .put("itemType", "Insights Page").toJsonNode();
        } else if (importer.getPackageType() == InsightsPackage.PackageType.WORKBOOK) {
          createParameters = new Json()
              .put("name", itemName)
              .toJsonNode();
        } else {
          throw new IllegalArgumentException("Unsupported Insights Package type");
        }
        // create portal item
        workspaceItem = PortalServices.createWorkspaceItem(requestService, currentUser.getUserName(),
            createParameters);
      }
      // The workspace is looked up by the item name, not by the itemId, in both the create and
      // update paths.
      Workspace workspace = getWorkspace(requestService, itemName);
      // import package
      JsonNode itemJson = importer.importInsightsPackage(workspace, updateExistingItem);
      // update portal item
      PortalServices.updateWorkspaceItem(requestService, currentUser.getUserName(), workspace.getItemId(),
          itemJson.get("title").asText(), itemJson.toString());

      // The reply is the portal item as fetched or created before the import, not the updated
      // item.
      sendResponse(workspaceItem);
    } catch (InsightsException e) {
      // InsightsException is passed on through Throwables.propagate so it keeps its own error
      // instead of being relabelled by the generic catch.
      throw Throwables.propagate(e);
    } catch (Exception e) {
      LOG.error("Failed to import Insights package", e);
      throw Errors.PACKAGE_IMPORTER_FAILED.exception("reason", e.getMessage());
    }
  }

  @Override
  protected void handlePackageFailure() {
    // Records a client-reported packaging failure: every listed dataset id in the named workspace
    // gets an ErrorResult carrying the message.
    checkAuthorizationAndGetUser();
    try {
      RequestService requestService = createRequestService();
      String name = request.getParameter("name");
      String message = request.getParameter("message");
      String datasetsJson = request.getParameter("datasets");
      Workspace workspace = getWorkspace(requestService, name);
      List<String> datasets = JsonUtils.listFromJson(datasetsJson, String.class);
      // One unknown error built from the message is shared by every dataset entry.
      com.esri.insights.api.Error error = InsightsException.unknown(message).getError();
      for (String id : datasets) {
        workspace.updateResult(id, new ErrorResult(error, getSelf().getDefaultConnector()));
      }
      // Any failure, including malformed datasets JSON, is propagated unchecked rather than mapped
      // to an Insights error.
      sendResponse(new Json().put("success", true));
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  @Override
  protected void handlePlaceholderPage() {
    // Always creates a new "Insights Page" item, inserts an Empty placeholder for each dataset id,
    // then stores the client's item JSON on it.
    UserSelf currentUser = checkAuthorizationAndGetUser();
    try {
      String name = request.getParameter("name");
      String itemJson = request.getParameter("item");
      String datasetsJson = request.getParameter("datasets");

      JsonNode itemNode = JsonUtils.toJsonNode(itemJson);
      // The title sent to the portal comes from the item JSON, while the item is created under the
      // separate name parameter.
      String itemTitle = itemNode.get("title").asText();

      JsonNode createParameters = new Json()
          .put("name", name)
          .put("itemType", "Insights Page").toJsonNode();

      RequestService requestService = createRequestService();
      // create portal item
      JsonNode workspaceItem = PortalServices.createWorkspaceItem(requestService, currentUser.getUserName(), createParameters);

      // create workspace
      Workspace workspace = getWorkspace(requestService, name);

      List<String> datasets = JsonUtils.listFromJson(datasetsJson, String.class);
      for (String id : datasets) {
        workspace.insertResult(id, new Empty(-1, getSelf().getDefaultConnector()));
      }

      // The item JSON string is stored exactly as the client sent it, not re-serialized from
      // itemNode.
      PortalServices.updateWorkspaceItem(requestService, currentUser.getUserName(), workspace.getItemId(),
          itemTitle, itemJson);

      sendResponse(workspaceItem);
    } catch (InsightsException e) {
      throw Throwables.propagate(e);
    } catch (Exception e) {
      LOG.error("Failed to create page placeholder", e);
      throw Errors.PACKAGE_IMPORTER_FAILED.exception("reason", e.getMessage());
    }

  }

  @Override
  protected void handleDataset() {
    // Runs the tool chain and returns its final result as JSON.
    String toolsJson = request.getParameter("tools");
    List<ToolParameters> tools = JsonUtils.listFromJson(toolsJson, ToolParameters.class);
    if (tools.isEmpty()) {
      throw Errors.INVALID_PARAMETER.exception();
    }
    // The sorted list puts the final output tool last; executeToolChain and handleQuery both read
    // the result id from that last element.
    List<ToolParameters> orderedToolParameters = ToolGraph.topologicalOrder(tools);
    ConnectorStore connectorStore = getConnectorStore(createRequestService());
    Result result = executeToolChain(connectorStore, orderedToolParameters);
    // A null result means executeToolChain already answered with remote layers, so nothing more is
    // written.
    if (result != null) {
      sendResponseJson(result);
    }
  }

  @Override
  protected void handleQuery() {
    String toolsJson = request.getParameter("tools");
    List<ToolParameters> tools = JsonUtils.listFromJson(toolsJson, ToolParameters.class);
    if (tools.isEmpty()) {
      throw Errors.INVALID_PARAMETER.exception();
    }
    List<ToolParameters> orderedToolParameters = ToolGraph.topologicalOrder(tools);
    ConnectorStore connectorStore = getConnectorStore(createRequestService());
    Result result = executeToolChain(connectorStore, orderedToolParameters);
    // Only a Dataset result is queried; a null result, after remote layers were sent, or any other
    // result type writes nothing here.
    if (result instanceof Dataset) {
      Dataset dataset = (Dataset) result;
      String datasetId =
          orderedToolParameters.get(orderedToolParameters.size() - 1).getOutDataset();
      Query query = new Query(connectorStore);
      String format = request.getParameter("f");
      // f=msgpack in any letter case selects binary output; every other value, including a missing
      // f, gives JSON.
      if ("msgpack".equalsIgnoreCase(format)) {
        handleMessagePack(query, datasetId, dataset);
      } else {
        sendResponseJson(
            query.queryFeatureSet(datasetId, dataset, Query.getQueryParameters(request), null, null)
        );
      }
    }
  }

  @Override
  protected void handleCanQuery() {
    // Answers whether the layer at the url parameter is hosted; any exception while resolving it
    // is logged at trace level and reported as canQuery false.
    checkAuthorizationAndGetUser();
    boolean canQuery;
    String url = request.getParameter("url");
    try {
      LayerQueryService queryService = getQueryServiceProvider().getQueryService(url, null);
      canQuery = queryService.isHosted();
    } catch (Exception e) {
      LOG.trace("Failed to determine if layer {} can be queried directly, assuming it's not: {}", url, e.getMessage());
      canQuery = false;
    }
    Json json = new Json()
        .put("canQuery", canQuery);
    sendResponseJson(json);
  }

  @Override
  protected void handleExecuteSync() {
    String json = request.getParameter("tools");
    List<ToolParameters> tools = JsonUtils.listFromJson(json, ToolParameters.class);
    if (tools.isEmpty()) {
      // Unlike the dataset and query handlers, an empty list here is reported as invalid
      // parameters naming "tools".
      throw InsightsException.invalidParameters("tools");
    }
    List<ToolParameters> orderedToolParameters = ToolGraph.topologicalOrder(tools);
    ConnectorStore connectorStore = getConnectorStore(createRequestService());
    Result result = executeToolChain(connectorStore, orderedToolParameters);
    if (result != null) {
      sendResponseJson(result);
    }
  }

  /**
   * Streams query results as MessagePack, gzip-wrapped with GZIP_BUFFER_SIZE when the client
   * accepts gzip; only IOException is wrapped unchecked.
   */
  private void handleMessagePack(Query query, String datasetId, Dataset dataset) {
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
      query.queryMsgPack(datasetId, dataset, Query.getQueryParameters(request), null, null, out);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Runs the chain in two phases: first the tools the subclass marks as add-feature-layer tools,
   * then all other tools, seeded with the first phase's outputs. For example, with tools [addA,
   * addB, join] where join is last, addA and addB run first, join then runs with their outputs
   * already in its chain, and join's output is returned.
   */
  private Result executeToolChain(ConnectorStore connectorStore, List<ToolParameters> orderedToolParameters) {
    ToolChainExecutor toolChainExecutor = new ToolChainExecutor(connectorStore, null);
    List<ToolParameters> addFeatureLayerTools = getAddFeatureLayerTools(orderedToolParameters);
    QueryToolChain addToolChain = new QueryToolChain(addFeatureLayerTools);
    toolChainExecutor.executeSync(addToolChain);

    List<Result> addLayerResults = addFeatureLayerTools.stream()
        .map(ToolParameters::getOutDataset)
        .map(addToolChain::get)
        .collect(Collectors.toList());

    // Any add-layer result that is a RemoteLayer stops the chain before the remaining tools run.
    List<Result> remoteLayers = addLayerResults.stream()
        .filter(r -> r instanceof RemoteLayer)
        .collect(Collectors.toList());

    // remote layers are sent back as the response instead of running the remaining tools
    if (!remoteLayers.isEmpty()) {
      // The response body is the JSON array of remote layers, one node per RemoteLayer.
      ArrayNode remoteLayersResponse = new ObjectNode(JsonNodeFactory.instance).putArray("remoteLayer");
      remoteLayersResponse.addAll(remoteLayers.stream().map(JsonUtils::toJsonNode).collect(Collectors.toList()));
      sendResponseJson(remoteLayersResponse);
      // Null tells callers the response has already been written.
      return null;
    }

    // Remaining tools are found with List.contains, so a tool is dropped when it equals any
    // add-layer tool.
    List<ToolParameters> remainingTools = orderedToolParameters.stream()
        .filter(t -> !addFeatureLayerTools.contains(t))
        .collect(Collectors.toList());

    QueryToolChain remainingToolChain = new QueryToolChain(remainingTools);
    // Seeding must precede executeSync so the remaining tools can resolve the datasets produced in
    // the first phase.
    addFeatureLayerTools.stream()
        .map(ToolParameters::getOutDataset)
        .forEach(outDataset -> remainingToolChain.update(outDataset, addToolChain.get(outDataset)));
    toolChainExecutor.executeSync(remainingToolChain);

    String resultDatasetId = orderedToolParameters.get(orderedToolParameters.size() - 1).getOutDataset();
    return remainingToolChain.get(resultDatasetId);
  }

  /**
   * Serializes any object RestApi can write as JSON, gzip-wrapped with the default buffer when
   * Accept-Encoding mentions gzip; IOException is wrapped unchecked.
   */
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

  /**
   * Chooses, from the ordered list, the tools executeToolChain runs in its first phase.
   */
  protected abstract List<ToolParameters> getAddFeatureLayerTools(List<ToolParameters> orderedToolParameters);

  protected abstract UploadedFile getUploadedFile();

  protected abstract FeatureServicePublisherForFile getFeatureServicePublisher(RequestService createRequestService);

  /**
   * Resolves a workspace by name; used by the import, package-failure and placeholder handlers.
   */
  protected abstract Workspace getWorkspace(RequestService requestService, String name);

  protected abstract ImportInsightsPackage getInsightsPackageImporter(UploadedFile uploadedFile) throws IOException;

}
