/*
 * Runs and manages the datasets of one workspace. Tool parameters run either synchronously in an
 * in-memory chain or asynchronously into the workspace, with async runs first put into topological
 * order. Datasets can be cloned into another named workspace behind a new workbook or page,
 * streamed out as a zip package, or shared to another portal: a placeholder page is created there
 * first, then a background thread builds the package and posts it to importPackage, or posts to
 * failPackage on error. The target portal's insights service URL is resolved from portals/self
 * before each remote post, branching on whether the portal is an enterprise portal.
 */
package com.esri.insights;

import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ImportFileFormat;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Result;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.AnalyzeFileParameters;
import com.esri.insights.api.analysis.FileAnalysis;
import com.esri.insights.api.analysis.FileUploadDetails;
import com.esri.insights.api.analysis.ImportFileParameters;
import com.esri.insights.api.analysis.SnapshotParameters;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.http.HttpClientWithToken;
import com.esri.insights.portal.ServiceItem;
import com.esri.insights.portal.ServiceItemFactory;
import com.esri.insights.responses.PortalItem;
import com.esri.insights.responses.WorkspaceInfo;
import com.esri.insights.tools.InMemoryToolChain;
import com.esri.insights.tools.ToolChain;
import com.esri.insights.tools.ToolGraph;
import com.esri.insights.tools.WorkspaceToolChain;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

public class WorkspaceService {
  private final ToolChainExecutor toolChainExecutor;
  private final Workspace workspace;
  private final ServiceItemFactory serviceItemFactory;
  private final WorkspaceStore workspaceStore;
  /**
   * Read only by updatePage, whose result must equal the item's owner before anything changes.
   */
  private final Supplier<String> currentUserSupplier;
  private final FeatureServicePublisher featureServicePublisher;

  public WorkspaceService(ToolChainExecutor toolChainExecutor,
                          Workspace workspace,
                          ServiceItemFactory serviceItemFactory,
                          WorkspaceStore workspaceStore,
                          Supplier<String> currentUserSupplier,
                          FeatureServicePublisher featureServicePublisher) {
    this.toolChainExecutor = toolChainExecutor;
    this.workspace = workspace;
    this.serviceItemFactory = serviceItemFactory;
    this.workspaceStore = workspaceStore;
    this.currentUserSupplier = currentUserSupplier;
    this.featureServicePublisher = featureServicePublisher;
  }

  /**
   * Leaves featureServicePublisher null, so getFeatureServicePublisher returns null for services
   * built this way.
   */
  public WorkspaceService(ToolChainExecutor toolChainExecutor,
                          Workspace workspace,
                          ServiceItemFactory serviceItemFactory,
                          WorkspaceStore workspaceStore,
                          Supplier<String> currentUserSupplier) {
    this.toolChainExecutor = toolChainExecutor;
    this.workspace = workspace;
    this.serviceItemFactory = serviceItemFactory;
    this.workspaceStore = workspaceStore;
    this.currentUserSupplier = currentUserSupplier;
    this.featureServicePublisher = null;
  }

  public Result get(String id) {
    return workspace.getResult(id);
  }

  public ExecuteResponse executeASync(ExecuteRequest executeRequest) {
    // Sorts tools so that each one comes after the tools it depends on; ExecuteRequest tools may
    // arrive in any order.
    List<ToolParameters> orderedToolParameters = ToolGraph.topologicalOrder(executeRequest.getTools());

    WorkspaceToolChain toolChain = new WorkspaceToolChain(workspace, orderedToolParameters);
    toolChainExecutor.executeAsync(toolChain);

    // Built right after executeAsync is called, from the chain's out-id to result-id map and the
    // requested out ids.
    return new ExecuteResponse(toolChain.getOutIdToResultId(), executeRequest.getOutDatasetIds());
  }

  /**
   * The list must already be in dependency order and non-empty: the result returned is the one for
   * the last tool's out dataset, and an empty list makes get(size - 1) throw
   * IndexOutOfBoundsException.
   */
  public Result executeSync(List<ToolParameters> orderedToolParameters) {
    InMemoryToolChain toolChain = new InMemoryToolChain(workspace, orderedToolParameters);
    toolChainExecutor.executeSync(toolChain);
    String lastResult = orderedToolParameters.get(orderedToolParameters.size() - 1).getOutDataset();
    return toolChain.get(lastResult);
  }

  public WorkspaceInfo workspaceInfo() {
    return new WorkspaceInfo(workspace.getResultIds());
  }

  public void deleteDatasets(List<String> datasets) {
    workspace.deleteDatasets(datasets);
  }

  /**
   * Creates the workbook item first, then looks up the workspace of the same name and clones every
   * result id of this workspace into it.
   */
  public PortalItem createCopy(String targetWorkspaceName) {
    ServiceItem workbook = serviceItemFactory.createWorkbook(targetWorkspaceName);
    Workspace targetWorkspace = workspaceStore.get(targetWorkspaceName);
    workspace.clone(targetWorkspace.getId(), workspace.getResultIds());
    return new PortalItem(workbook.getUrl(), workbook.getItemId());
  }

  public void createPackage(InsightsPackage.PackageType packageType, HttpServletResponse response, String itemJson, String datasetsJson) {
    try {
      if (packageType != InsightsPackage.PackageType.WORKBOOK &&
              packageType != InsightsPackage.PackageType.PAGE) {
        throw InsightsException.unknown("Invalid createPackage type");
      }
      // JsonNode.toString keeps the JSON quotes of a text node, and \W+ strips them along with
      // spaces and punctuation: a title of My Map 2 becomes "My Map 2" and then MyMap2. A missing
      // title gives a null node and a NullPointerException, which the catch below converts.
      String fileName = JsonUtils.toJsonNode(itemJson).get("title").toString()
              .replaceAll("\\W+", "");//take all non word characters out
      List<String> packageDatasets = JsonUtils.INSTANCE.getMapper().readValue(datasetsJson, new TypeReference<List<String>>() {});
      // Collectors.toMap throws on duplicate dataset ids and on a null Result, so each listed id
      // must be unique and resolvable.
      Map<String, Result> packageDatasetResults = packageDatasets.stream().collect(Collectors.toMap(d -> d, this::get));
      response.setContentType("application/octet-stream");
      response.setHeader("Content-Disposition","attachment; filename=" + fileName + String.format(".%s",ImportFileFormat.ZIP) + "; ");
      // Null means no snapshot queries: the package carries the datasets as they are.
      workspace.getItemPackager().streamItemOut(packageType, response.getOutputStream(), itemJson, packageDatasetResults, null);
    } catch (Exception e) {
      // Also catches the invalid-type exception thrown above; only the message is kept.
      throw Errors.PACKAGE_ITEM_FAILED.exception(e.getMessage());
    }
  }

  public PortalItem createPage(String targetWorkspaceName, String datasetsJson, String useLiveData) {
    // Boolean.parseBoolean is true only for "true" in any case; null or anything else selects the
    // snapshot branch.
    Boolean isLive = Boolean.parseBoolean(useLiveData);
    ServiceItem page;
    if (isLive) {
      List<String> datasets = JsonUtils.listFromJson(datasetsJson, String.class);
      // An empty list means every result id of this workspace.
      if (datasets.isEmpty()) {
        datasets = workspace.getResultIds();
      }
      page = serviceItemFactory.createPage(targetWorkspaceName);
      Workspace targetWorkspace = workspaceStore.get(targetWorkspaceName);
      workspace.clone(targetWorkspace.getId(), datasets);

    } else {
      try {
        // The page item is created before the snapshot JSON is parsed.
        page = serviceItemFactory.createPage(targetWorkspaceName);
        Workspace targetWorkspace = workspaceStore.get(targetWorkspaceName);
        // The JSON maps each source dataset id to its snapshot queries.
        Map<String, List<SnapshotParameters.Query>> snapshots = JsonUtils.INSTANCE.getMapper().readValue(datasetsJson,
                new TypeReference<Map<String, List<SnapshotParameters.Query>>>() {});
        WorkspaceToolChain toolChain = buildSnapshotToolChain(targetWorkspace, snapshots);
        toolChainExecutor.executeAsync(toolChain);
      } catch (IOException e) {
        throw InsightsException.unknown("invalid snaphot queries", e);
      }
    }
    return new PortalItem(page.getUrl(), page.getItemId());
  }

  /**
   * Returns the placeholder page's URL and id as soon as the target portal creates it, before the
   * package is built or uploaded.
   */
  PortalItem packageAndSharePage(String name, String itemJson, String snapshotsJson, String targetPortalUrl, String targetPortalToken, String useLiveData) {
    try {
      Boolean isLive = Boolean.parseBoolean(useLiveData);
      Map<String, List<SnapshotParameters.Query>> queries;
      List<String> datasets;
      if (isLive) {
        // Live pages send no queries, so the package holds the datasets unchanged.
        queries = new LinkedHashMap<>();
        datasets = JsonUtils.listFromJson(snapshotsJson, String.class);
        if (datasets.isEmpty()) {
          datasets = workspace.getResultIds();
        }
      } else {
        queries = JsonUtils.INSTANCE.getMapper().readValue(snapshotsJson,
                new TypeReference<Map<String, List<SnapshotParameters.Query>>>() {});
        // In snapshot mode the datasets are the query map's keys, in the parsed map's order.
        datasets = new ArrayList<>(queries.keySet());
      }
      HttpClientWithToken httpClientWithToken = new HttpClientWithToken(targetPortalToken);
      String insightsServerUrl = getInsightsServiceUrl(targetPortalUrl, targetPortalToken);
      JsonNode item = httpClientWithToken.post(insightsServerUrl + "/createPlaceholderPage")
              .param("name", name)
              .param("item", itemJson)
              .param("datasets", JsonUtils.toJson(datasets))
              .send();
      String itemId = item.get("serviceItemId").asText();
      String url = item.get("encodedServiceURL").asText();
      // Copies handed to the thread, so it does not share these collections with this call.
      List<String> pageDatasets = new ArrayList<>(datasets);
      Map<String, List<SnapshotParameters.Query>> queryDatasets = new LinkedHashMap<>(queries);
      // Thread name joins the page name and the current epoch milliseconds.
      Thread t = new Thread(() -> finishPackageAndSharePage(name, itemId, pageDatasets, queryDatasets,
              itemJson, targetPortalUrl, targetPortalToken),
              "insights-packagepage-" + name + "-" + Instant.now().toEpochMilli());
      t.start();
      return new PortalItem(url, itemId);
    } catch (Exception e) {
      // Unchecked exceptions are rethrown as they are; checked ones are wrapped in a
      // RuntimeException.
      throw Throwables.propagate(e);
    }
  }

  /**
   * Runs on the thread started by packageAndSharePage. It writes a PAGE package with the snapshot
   * queries to a temp zip, then posts the file to importPackage with {"name","itemId"} as
   * createParameters. On any error it reports to failPackage and rethrows; if failPackage itself
   * throws, that exception replaces the original one.
   */
  private void finishPackageAndSharePage(String name, String itemId, List<String> datasets,
                                         Map<String, List<SnapshotParameters.Query>> queryDatasets,
                                         String itemJson, String targetPortalUrl, String targetPortalToken) {
    File tempFile = null;
    try {
      Map<String, Result> packageDatasetResults = datasets.stream().collect(Collectors.toMap(d -> d, this::get));
      tempFile = File.createTempFile("insightspkg" + name, ".zip");
      // The stream is closed before the upload, so the zip is fully written when posted.
      try (FileOutputStream tempOut = new FileOutputStream(tempFile)) {
        workspace.getItemPackager().streamItemOut(InsightsPackage.PackageType.PAGE, tempOut,
                itemJson, packageDatasetResults, queryDatasets);
      }
      HttpClientWithToken httpClientWithToken = new HttpClientWithToken(targetPortalToken);
      String insightsServerUrl = getInsightsServiceUrl(targetPortalUrl, targetPortalToken);
      Map<String, String> createParameters = new LinkedHashMap<>();
      createParameters.put("name", name);
      createParameters.put("itemId", itemId);
      httpClientWithToken.post(insightsServerUrl + "/importPackage")
              .file(tempFile)
              .param("createParameters", JsonUtils.toJson(createParameters))
              .send();
    } catch (Exception e) {
      failPackage(name, e.getMessage(), JsonUtils.toJson(datasets), targetPortalUrl, targetPortalToken);
      throw Throwables.propagate(e);
    } finally {
      if (tempFile != null) {
        // tempFile is still null when createTempFile was not reached or failed.
        tempFile.delete();
      }
    }
  }

  private static void failPackage(String name, String message, String datasetJson, String targetPortalUrl, String targetPortalToken) {
    try {
      HttpClientWithToken httpClientWithToken = new HttpClientWithToken(targetPortalToken);
      String insightsServerUrl = getInsightsServiceUrl(targetPortalUrl, targetPortalToken);
      httpClientWithToken.post(insightsServerUrl + "/failPackage")
              .param("name", name)
              .param("message", message)
              .param("datasets", datasetJson)
              .send();
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Reads portals/self: isPortal true leads to the hosted-server lookup, otherwise the user's
   * orgId builds the online URL. A missing isPortal field gives a NullPointerException. Every call
   * makes new HTTP requests, so the package flow resolves the target again for each post.
   */
  private static String getInsightsServiceUrl(String targetPortalUrl, String targetPortalToken) throws RequestException {
    HttpClientWithToken httpClientWithToken = new HttpClientWithToken(targetPortalToken);
    JsonNode urls = httpClientWithToken.get(targetPortalUrl + "/sharing/rest/portals/self").send();
    boolean isEnterprise = urls.get("isPortal").asBoolean();
    if (isEnterprise) {
      return getEnterpriseInsightsServiceUrl(targetPortalUrl, targetPortalToken);
    } else {
      String orgId = urls.at("/user/orgId").asText();
      return getAGOLInsightsServiceUrl(targetPortalUrl, targetPortalToken, orgId);
    }

  }

  /**
   * Picks the first server with isHosted true and returns <serverUrl>/rest/insights. An absent or
   * empty servers list, or no hosted entry, throws UnsupportedOperationException.
   */
  private static String getEnterpriseInsightsServiceUrl(String targetPortalUrl, String targetPortalToken) throws RequestException {
    HttpClientWithToken httpClientWithToken = new HttpClientWithToken(targetPortalToken);
    JsonNode urls = httpClientWithToken.get(targetPortalUrl + "/sharing/rest/portals/self/servers").send();
    if (!urls.has("servers") || urls.get("servers").size() == 0) {
      throw new UnsupportedOperationException("Target portal missing registered hosted server.");
    }
    String serverUrl = null;
    for (JsonNode server : urls.get("servers")) {
      if (server.get("isHosted").asBoolean()) {
        serverUrl = server.get("url").asText();
        break;
      }
    }
    if (serverUrl == null) {
      throw new UnsupportedOperationException("Target portal missing registered hosted server.");
    }
    return serverUrl + "/rest/insights";
  }

  private static String getAGOLInsightsServiceUrl(String targetPortalUrl, String targetPortalToken, String orgId) throws RequestException {
    HttpClientWithToken httpClientWithToken = new HttpClientWithToken(targetPortalToken);
    JsonNode urls = httpClientWithToken.get(targetPortalUrl + "/sharing/rest/portals/self/urls").send();
    if (!urls.has("urls") || !urls.get("urls").has("insights")) {
      throw new UnsupportedOperationException("Target portal missing registered hosted server.");
    }
    String serverUrl = urls.at("/urls/insights/https").get(0).asText();
    return "https://" + serverUrl + "/" + orgId + "/arcgis/rest/insights";
  }

  FeatureServicePublisher getFeatureServicePublisher() {
    return featureServicePublisher;
  }

  /**
   * Only the item's owner may update it, and only items of type "Insights Page"; other types
   * throw, but only after the target workspace lookup.
   */
  public PortalItem updatePage(String datasetsJson, String useLiveData, String itemId) {
    ServiceItem item = serviceItemFactory.getItem(itemId);
    String username = currentUserSupplier.get();
    if (!username.equals(item.getOwner())) {
      throw new UnsupportedOperationException("Invalid item ownership");
    }
    // The target workspace name is the next-to-last path segment of the item URL: for
    // a/b/name/last it is name.
    String[] urlTokens = item.getUrl().split("/");
    String targetWorkspaceName = urlTokens[urlTokens.length - 2];
    Workspace targetWorkspace = workspaceStore.get(targetWorkspaceName);

    if ("Insights Page".equals(item.getType())) {
      Boolean isLive = Boolean.parseBoolean(useLiveData);

      if (isLive) {
        List<String> datasets = JsonUtils.listFromJson(datasetsJson, String.class);
        // An empty selection is filled with every result id of this workspace.
        if (ListUtils.isEmpty(datasets)) {
          datasets.addAll(workspace.getResultIds());
        }
        DatasetDiff datasetDiff = new DatasetDiff(targetWorkspace, datasets);
        // Datasets DatasetDiff reports as reused or orphaned are removed from the target before
        // the new copies are cloned in.
        targetWorkspace.deleteDatasets(datasetDiff.getReused());
        targetWorkspace.deleteDatasets(datasetDiff.getOrphans());
        this.workspace.clone(targetWorkspace.getId(), datasets);
      } else {
        try {
          Map<String, List<SnapshotParameters.Query>> snapshots = JsonUtils.INSTANCE.getMapper().readValue(datasetsJson,
                  new TypeReference<Map<String, List<SnapshotParameters.Query>>>() {});
          // The snapshot map's keys are the dataset ids to diff against the target.
          List<String> datasets = ListUtils.newList(snapshots.keySet());
          DatasetDiff datasetDiff = new DatasetDiff(targetWorkspace, datasets);
          targetWorkspace.deleteDatasets(datasetDiff.getReused());
          targetWorkspace.deleteDatasets(datasetDiff.getOrphans());
          WorkspaceToolChain toolChain = buildSnapshotToolChain(targetWorkspace, snapshots);
          toolChainExecutor.executeAsync(toolChain);
        } catch (IOException e) {
          throw InsightsException.unknown("invalid snaphot queries", e);
        }
      }
    } else {
      throw InsightsException.unknown("Invalid Item Type");
    }
    return new PortalItem(item.getUrl(), item.getItemId());
  }

  /**
   * Runs the analyze tool synchronously in memory on the uploaded file, then queues one import
   * tool per name it found. Each import writes an out dataset named after the source table, paired
   * with the common table of the same name, or null if there is none. The returned details map
   * each name to its async result id.
   */
  FileUploadDetails upload(UploadedFile uploadedFile) {
    AnalyzeFileParameters analyzeParameters = new AnalyzeFileParameters("analyze", uploadedFile.getFilePath(), uploadedFile.getFileName());
    Result result = executeSync(Collections.singletonList(analyzeParameters));

    if (result instanceof FileAnalysis) {
      final FileAnalysis analyzeResult = (FileAnalysis) result;
      List<ToolParameters> tools = new ArrayList<>();
      List<String> outIds = new ArrayList<>();

      // Collectors.toMap throws IllegalStateException if two common tables share a name.
      final Map<String, CommonTable> commonTableMap = analyzeResult.getCommonTables().stream().collect(
              Collectors.toMap(CommonTable::getTableName, Function.identity()));
      for (String name : analyzeResult.getNames()) {
        ImportFileParameters importParams =
                new ImportFileParameters(name, uploadedFile.getFilePath(), name, commonTableMap.get(name));
        tools.add(importParams);
        outIds.add(name);
      }
      ExecuteResponse response = executeASync(new ExecuteRequest(tools, outIds));

      List<FileUploadDetails.UploadDataset> datasets = new ArrayList<>();
      for (String name : analyzeResult.getNames()) {
        datasets.add(new FileUploadDetails.UploadDataset(name, response.getResult(name)));
      }
      return new FileUploadDetails(datasets);
    } else if (result instanceof ErrorResult) {
      // An analysis error becomes an InsightsException carrying that error; any other result type
      // is an illegal state.
      throw new InsightsException(((ErrorResult) result).getError());
    } else {
      throw new IllegalStateException("expected result to be of type " + FileAnalysis.class.getSimpleName());
    }
  }

  /**
   * Gives each snapshot a fresh out dataset id and records which source dataset it came from; the
   * chain reads from this workspace and writes into the target. For {"d1":[q]}, a new id X gives
   * SnapshotParameters(X, "d1", [q]) and the map entry X to d1.
   */
  private WorkspaceToolChain buildSnapshotToolChain(Workspace targetWorkspace,
                                                    Map<String, List<SnapshotParameters.Query>> snapshots) {
    List<ToolParameters> toolParameters = new ArrayList<>();
    Map<String, String> outDatasetByResultId = new HashMap<>();

    for (Map.Entry<String, List<SnapshotParameters.Query>> entry : snapshots.entrySet()) {
      String outDatset = ToolChain.newOutDatasetId();
      toolParameters.add(new SnapshotParameters(outDatset, entry.getKey(), entry.getValue()));
      outDatasetByResultId.put(outDatset, entry.getKey());
    }
    return new WorkspaceToolChain(workspace, targetWorkspace, toolParameters, outDatasetByResultId);
  }
}
