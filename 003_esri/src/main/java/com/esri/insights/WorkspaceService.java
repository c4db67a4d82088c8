/*
 * Wraps one workspace and turns requests against it into tool chains that the shared executor
 * runs, plus copies, pages, packages and exports built from that workspace's results. executeAsync
 * orders the tools topologically, runs them as a WorkspaceToolChain and returns the
 * output-to-result id map, while executeSync runs an in-memory chain and returns only the last
 * tool's result. upload chains both: a synchronous analyze step, then an asynchronous import of
 * every table it found. Pages are filled either by cloning results into a target workspace (live
 * data) or by snapshot chains from buildSnapshotToolChain that read here and write there.
 */
package com.esri.insights;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.CancellationServiceFactory;
import com.esri.insights.api.ErrorResult;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ExportFormat;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.RequestContext;
import com.esri.insights.api.Result;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.analysis.AbstractDataset;
import com.esri.insights.api.analysis.AdvancedField;
import com.esri.insights.api.analysis.AnalyzeFileParameters;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.FileAnalysis;
import com.esri.insights.api.analysis.FileUploadDetails;
import com.esri.insights.api.analysis.ImportFileParameters;
import com.esri.insights.api.analysis.SnapshotParameters;
import com.esri.insights.api.featurelayer.Extent;
import com.esri.insights.api.fileoperations.CommonTable;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.resources.Resource;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.portal.ServiceItem;
import com.esri.insights.portal.ServiceItemFactory;
import com.esri.insights.portal.WorkspaceServiceItem;
import com.esri.insights.responses.PortalItem;
import com.esri.insights.responses.WorkspaceInfo;
import com.esri.insights.tools.InMemoryToolChain;
import com.esri.insights.tools.ToolChain;
import com.esri.insights.tools.ToolGraph;
import com.esri.insights.tools.WorkspaceToolChain;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class WorkspaceService {
    private static final Logger LOG = LoggerFactory.getLogger(WorkspaceService.class);
    private final ToolChainExecutor toolChainExecutor;
    private final Workspace workspace;
    private final ServiceItemFactory serviceItemFactory;
    private final WorkspaceStore workspaceStore;
    /**
     * Null when the four-argument constructor is used, so getFeatureServicePublisher can return
     * null.
     */
    private final FeatureServicePublisher featureServicePublisher;

    public WorkspaceService(ToolChainExecutor toolChainExecutor, Workspace workspace, ServiceItemFactory serviceItemFactory, WorkspaceStore workspaceStore, FeatureServicePublisher featureServicePublisher) {
        this.toolChainExecutor = toolChainExecutor;
        this.workspace = workspace;
        this.serviceItemFactory = serviceItemFactory;
        this.workspaceStore = workspaceStore;
        this.featureServicePublisher = featureServicePublisher;
    }

    public WorkspaceService(ToolChainExecutor toolChainExecutor, Workspace workspace, ServiceItemFactory serviceItemFactory, WorkspaceStore workspaceStore) {
        this.toolChainExecutor = toolChainExecutor;
        this.workspace = workspace;
        this.serviceItemFactory = serviceItemFactory;
        this.workspaceStore = workspaceStore;
        this.featureServicePublisher = null;
    }
    
    public Result get(String id) {
        return workspace.getResult(id);
    }

    public String getItemId() {
        return workspace.getItemId();
    }

    public ExecuteResponse executeAsync(ExecuteRequest executeRequest) {
        return executeAsync(executeRequest, null);
    }

    /**
     * Tools are put in topological order first so each one runs after the tools whose outputs it
     * reads; the executor gets a callback that registers every id with the cancellation manager
     * for result polling, plus the optional after action.
     */
    public ExecuteResponse executeAsync(ExecuteRequest executeRequest, Runnable after) {
        List<ToolParameters> orderedToolParameters = ToolGraph.topologicalOrder(executeRequest.getTools());
        WorkspaceToolChain toolChain = new WorkspaceToolChain(workspace, orderedToolParameters);
        toolChainExecutor.executeAsync(toolChain,  id -> CancellationServiceManager.INSTANCE.monitorToPollResult(id, this), after);
        // The response pairs the chain's output-to-result id map with the output ids the caller
        // asked for.
        return new ExecuteResponse(toolChain.getOutIdToResultId(), executeRequest.getOutDatasetIds());
    }

    /**
     * The list must not be empty, since the last element is read; only the final tool's output is
     * returned, e.g. for a single analyze tool with output "analyze" it is the result stored under
     * "analyze".
     */
    public Result executeSync(List<ToolParameters> orderedToolParameters, CancellationServiceFactory cancellationServiceFactory) {
        InMemoryToolChain toolChain = new InMemoryToolChain(workspace, orderedToolParameters);
        toolChainExecutor.executeSync(toolChain, cancellationServiceFactory);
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
     * The workbook item is created first and the target workspace is then looked up by the same
     * name; every result id of this workspace is cloned into it.
     */
    public PortalItem createCopy(String targetWorkspaceName, RequestContext.NamedUser owner) {
        WorkspaceServiceItem workbook = serviceItemFactory.createWorkbook(targetWorkspaceName, owner);
        Workspace targetWorkspace = workspaceStore.get(targetWorkspaceName);
        workspace.clone(targetWorkspace.getId(), workspace.getResultIds());
        return new PortalItem(workbook.getUrl(), workbook.getId());
    }

    public void exportDataset(String fileName, Dataset dataset, Collection<FeatureServicePublisher.FieldOverride> fieldOverrides,
                              ExportFormat exportFormat, String errorMessage, ServletResponse response,
                              CancellationService cancellationService) throws IOException {
        // Data is written straight to the servlet output stream, so nothing is buffered here and
        // the cancellation service can stop the write partway.
        workspace.getDatasetExporter(fileName, dataset, fieldOverrides, exportFormat, errorMessage)
                .writeDataToStream(response.getOutputStream(), cancellationService);
    }

    /**
     * Only the keys of the dataset-to-queries JSON are used; each key is mapped to a fresh random
     * UUID, and the queries are parsed but ignored.
     */
    public Map<String, String> sanitizeDatasetsForPackage(String datasetsJson) {
        try {
            Map<String, List<SnapshotParameters.Query>> datasetQueries = JsonUtils.INSTANCE.getMapper().readValue(datasetsJson, new TypeReference<Map<String, List<SnapshotParameters.Query>>>() {
            });
            return datasetQueries
                    .entrySet()
                    .stream()
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            entry -> UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH)
                    ));
        } catch (Exception e) {
            // Any parse failure, including malformed JSON, is rethrown through
            // InsightsException.propagate.
            throw InsightsException.propagate(e);
        }
    }

    public void createPackage(InsightsPackage.PackageType packageType, HttpServletResponse response, String itemJson, String connectionJson,
                              String datasetsJson, @Nullable String updateConnectionJson, @Nullable String updateDatasetIdsJson,
                              String useLiveData, String includeConnectionData,
                              CancellationService cancellationService) {
        try {
            // The download name is the item's "title"; if that field is absent, get returns null
            // and the call fails, which ends in PACKAGE_ITEM_FAILED.
            String fileName = JsonUtils.toJsonNode(itemJson).get("title").asText();
            // Headers are set before anything is written to the output stream, because a servlet
            // response cannot change headers once it is committed.
            HttpResponseHeader.setResponseFileDownload(response, fileName, packageType.toFileFormat());
            ItemPackager<AdvancedField<? extends Extent>, AbstractDataset<AdvancedField<? extends Extent>>> itemPackager = workspace.getItemPackager(packageType, useLiveData, includeConnectionData, itemJson, connectionJson, datasetsJson, updateConnectionJson, updateDatasetIdsJson);
            itemPackager.streamItemOut(response.getOutputStream(), cancellationService);
        } catch (Exception e) {
            // Every failure, whatever its type, is reported as PACKAGE_ITEM_FAILED carrying only
            // the original message.
            throw Errors.PACKAGE_ITEM_FAILED.exception(e.getMessage());
        }
    }

    /**
     * useLiveData selects the shape of datasetsJson: for live data it is a JSON list of result
     * ids, otherwise a JSON map of result id to snapshot queries.
     */
    public PortalItem createPage(String targetWorkspaceName, String datasetsJson, String useLiveData, CancellationServiceFactory cancellationServiceFactory, RequestContext.NamedUser owner) {
        boolean isLive = Boolean.parseBoolean(useLiveData);
        WorkspaceServiceItem page;
        if (isLive) {
            List<String> datasets = JsonUtils.listFromJson(datasetsJson, String.class);
            // An empty list means the whole workspace, so all result ids are cloned.
            if (datasets.isEmpty()) {
                datasets = workspace.getResultIds();
            }
            page = serviceItemFactory.createPage(targetWorkspaceName, owner);
            Workspace targetWorkspace = workspaceStore.get(targetWorkspaceName);
            workspace.clone(targetWorkspace.getId(), datasets);
        } else {
            try {
                page = serviceItemFactory.createPage(targetWorkspaceName, owner);
                Workspace targetWorkspace = workspaceStore.get(targetWorkspaceName);
                Map<String, List<SnapshotParameters.Query>> snapshots = JsonUtils.INSTANCE.getMapper().readValue(datasetsJson, new TypeReference<Map<String, List<SnapshotParameters.Query>>>() {
                });
                WorkspaceToolChain toolChain = buildSnapshotToolChain(targetWorkspace, snapshots);
                // Snapshots run asynchronously, so the page item is returned before its datasets
                // are written.
                toolChainExecutor.executeAsync(toolChain, cancellationServiceFactory);
            } catch (IOException e) {
                throw InsightsException.unknown("invalid package queries", e);
            }
        }

        return new PortalItem(page.getUrl(), page.getId());
    }

    FeatureServicePublisher getFeatureServicePublisher() {
        return featureServicePublisher;
    }

    /**
     * Refreshes an existing page's datasets in place, with the same live or snapshot choice as
     * createPage; only the page's owner may call it.
     */
    public void updatePage(String datasetsJson, String useLiveData, String itemId, CancellationServiceFactory cancellationServiceFactory, RequestContext.NamedUser user) {
        ServiceItem item = serviceItemFactory.getItem(itemId);
        if (!user.getName().equals(item.getOwner())) { //sanity check
            throw new UnsupportedOperationException("Page not owned by user");
        }

        // The target workspace name is the second-to-last path segment of the item URL, e.g.
        // "a/b/ws1/WorkspaceServer" gives "ws1"; a URL with a single segment would make the index
        // negative.
        String[] urlTokens = item.getUrl().split("/");
        String targetWorkspaceName = urlTokens[urlTokens.length - 2];
        Workspace targetWorkspace = workspaceStore.get(targetWorkspaceName);

        if ("Insights Page".equals(item.getType())) {
            boolean isLive = Boolean.parseBoolean(useLiveData);
            if (isLive) {
                List<String> datasets = JsonUtils.listFromJson(datasetsJson, String.class);
                // As in createPage, an empty list is filled with all of this workspace's result
                // ids, which needs the parsed list to be mutable.
                if (ListUtils.isEmpty(datasets)) {
                    datasets.addAll(workspace.getResultIds());
                }
                // Datasets the diff reports as reused or orphaned are deleted from the target
                // first, so the clone that follows writes the chosen set into a cleared target.
                DatasetDiff datasetDiff = new DatasetDiff(targetWorkspace, datasets);
                targetWorkspace.deleteDatasets(datasetDiff.getReused());
                targetWorkspace.deleteDatasets(datasetDiff.getOrphans());
                workspace.clone(targetWorkspace.getId(), datasets);
            } else {
                try {
                    Map<String, List<SnapshotParameters.Query>> snapshots = JsonUtils.INSTANCE.getMapper().readValue(datasetsJson, new TypeReference<Map<String, List<SnapshotParameters.Query>>>() {
                    });
                    // The snapshot map's keys are the dataset ids diffed against the target.
                    List<String> datasets = ListUtils.newList(snapshots.keySet());
                    DatasetDiff datasetDiff = new DatasetDiff(targetWorkspace, datasets);
                    targetWorkspace.deleteDatasets(datasetDiff.getReused());
                    targetWorkspace.deleteDatasets(datasetDiff.getOrphans());
                    WorkspaceToolChain toolChain = buildSnapshotToolChain(targetWorkspace, snapshots);
                    toolChainExecutor.executeAsync(toolChain, cancellationServiceFactory);
                } catch (IOException e) {
                    throw InsightsException.unknown("invalid snaphot queries", e);
                }
            }
        } else {
            // Items of any type other than "Insights Page" are rejected.
            throw InsightsException.unknown("Invalid Item Type");
        }
    }

    /**
     * The uploaded file is analyzed synchronously, then every table the analysis names is imported
     * asynchronously; the file and its tables are closed on each path, by the after callback on
     * success and here on cancellation or error.
     */
    FileUploadDetails upload(UploadedFile uploadedFile, CancellationServiceFactory cancellationServiceFactory) {
        AnalyzeFileParameters analyzeParameters = new AnalyzeFileParameters("analyze", uploadedFile.getFilePath(), uploadedFile.getBaseFileName(), uploadedFile.getFileFormat());
        Result result;
        try {
            result =  executeSync(Collections.singletonList(analyzeParameters), cancellationServiceFactory);
        } catch (CancellationService.OperationCancelledException ex) {
            Resource.closeQuietly(uploadedFile, "uploaded file", LOG);
            throw InsightsException.propagate(ex);
        }
        if (result instanceof FileAnalysis) {
            FileAnalysis analyzeResult = (FileAnalysis) result;
            List<ToolParameters> tools = new ArrayList<>();
            List<String> outIds = new ArrayList<>();
            // Tables are keyed by name for the per-name lookup below; a name with no matching
            // table passes null, and two tables with the same name make toMap throw.
            Map<String, CommonTable> commonTableMap = analyzeResult.getCommonTables().stream().collect(Collectors.toMap(CommonTable::getTableName, Function.identity()));
            for (String name : analyzeResult.getNames()) {
                // The table name is used both as the tool's output dataset id and as the name to
                // import.
                ImportFileParameters importParams = new ImportFileParameters(name, uploadedFile.getFilePath(), name, commonTableMap.get(name), uploadedFile.getFileFormat());
                tools.add(importParams);
                outIds.add(name);
            }

            // Closing is left to the after callback because the import still reads the file and
            // tables after executeAsync returns.
            ExecuteResponse response =  executeAsync(new ExecuteRequest(tools, outIds), () -> {
                        commonTableMap.values().forEach(t -> Resource.closeQuietly(t, "uploaded table", LOG));
                        Resource.closeQuietly(uploadedFile, "uploaded file", LOG);
            });

            List<FileUploadDetails.UploadDataset> datasets = new ArrayList<>();
            for (String name : analyzeResult.getNames()) {
                // Each uploaded name is paired with the result id the chain assigned to it.
                datasets.add(new FileUploadDetails.UploadDataset(name, response.getResult(name)));
            }
            return new FileUploadDetails(datasets);
        } else if (result instanceof ErrorResult) {
            Resource.closeQuietly(uploadedFile, "uploaded file", LOG);
            FileUtils.deleteQuietly(new File(uploadedFile.getFilePath()));
            throw new InsightsException(((ErrorResult) result).getError());
        } else {
            Resource.closeQuietly(uploadedFile, "uploaded file", LOG);
            FileUtils.deleteQuietly(new File(uploadedFile.getFilePath()));
            throw new IllegalStateException("expected result to be of type " + FileAnalysis.class.getSimpleName());
        }
    }

    /**
     * Each entry gets a freshly generated output id, and the map records which source result that
     * output comes from; the chain reads from this workspace and writes into the target.
     */
    private WorkspaceToolChain buildSnapshotToolChain(Workspace targetWorkspace, Map<String, List<SnapshotParameters.Query>> snapshots) {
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
