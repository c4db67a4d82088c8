/*
 * Fills a target page from a source workspace, either with snapshot datasets through
 * CreatePageUtils or, when useLiveData is set, with live clones through CloneWorkbookUtils as a
 * PAGE item. Both paths compare the requested dataset ids with those already in the target. Ids
 * requested again are removed before copying, and target ids not requested are removed after it.
 * The params "datasets" entry is a JSON object keyed by dataset id for snapshots and a JSON array
 * of id strings for live copies.
 */
package com.esri.insights.workspace;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.ServiceItem;
import com.esri.insights.ServiceRequest;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageUpdater {
    private final boolean useLiveData;
    private final JSONObject params;
    private final String sourceWorkspaceName;
    private final String targetWorkspaceName;
    private final ServiceItem serviceItem;
    private final ServiceRequest serviceRequest;


    public PageUpdater(boolean useLiveData, JSONObject params, String sourceWorkspaceName, String targetWorkspaceName, ServiceItem serviceItem, ServiceRequest serviceRequest) {
        this.useLiveData = useLiveData;
        this.params = params;
        this.sourceWorkspaceName = sourceWorkspaceName;
        this.targetWorkspaceName = targetWorkspaceName;
        this.serviceItem = serviceItem;
        this.serviceRequest = serviceRequest;
    }

    public ServiceItem run() throws Exception{

        if( !useLiveData ) {
            return copySnapshots();
        }else{
            return copyDatasets();
        }
    }

    private ServiceItem copySnapshots() throws Exception {
        Map<String, SnapshotDataset> snapshotDatasetMap = new HashMap<>();
        // Without a datasets key nothing is copied, and the method ends in the invalid request
        // exception.
        if( params.has("datasets")){
            JSONObject datasets = params.getJSONObject("datasets");

            datasets.keys().forEachRemaining( key -> {
                JSONArray ds = datasets.getJSONArray(key);
                // Each key's JSON array is passed to SnapshotDataset.fromJson as a string, along
                // with its id.
                snapshotDatasetMap.put(key, SnapshotDataset.fromJson(key, ds.toString()));
            });

            Workspace targetWorkspace = getWorkspace( targetWorkspaceName );

            List<String> inputDatasetIds;
            if(snapshotDatasetMap.isEmpty() ){
                // no datasets given - keep all datasets of the source workspace
                Workspace sourceWorkspace = getWorkspace(sourceWorkspaceName);
                inputDatasetIds = sourceWorkspace.getDatasetIds();
            } else {
                // Only the id list widens in the empty case; the snapshot list handed to
                // createPage stays empty.
                inputDatasetIds = Lists.newArrayList(snapshotDatasetMap.keySet());
            }

            DatasetIds ids = new DatasetIds( targetWorkspace, inputDatasetIds );
            // Reused datasets are removed before the copy, so the page gets them from the copy
            // step.
            targetWorkspace.removeDatasets( ids.reused );

            // Main task of copying to the page
            CreatePageUtils.createPage(sourceWorkspaceName, targetWorkspaceName, Lists.newArrayList(snapshotDatasetMap.values()), serviceRequest, serviceItem);

            // Orphans were computed before the copy, so this removes only datasets that were in
            // the target beforehand and not requested.
            targetWorkspace.removeDatasets(ids.orphans);
            return serviceItem;
        }
        
        throw new Exception("invalid request");
    }

    private ServiceItem copyDatasets() throws Exception {
        Workspace targetWorkspace = getWorkspace( targetWorkspaceName );

        List<String> includeDatasets = new ArrayList<>();
        // With no datasets key the list stays empty, not null, so every preexisting target dataset
        // counts as an orphan.
        if(params.has("datasets")) {
            JSONArray datasets = params.getJSONArray("datasets");
            for (int i = 0; i < datasets.length(); i++) {
                includeDatasets.add(datasets.getString(i));
            }
        }

        DatasetIds ids = new DatasetIds( targetWorkspace, includeDatasets );
        targetWorkspace.removeDatasets( ids.reused );

        // Main task of copying to the page
        CloneWorkbookUtils.cloneWorkbook( sourceWorkspaceName, targetWorkspaceName, includeDatasets, serviceRequest, CopyUtilsBase.ItemType.PAGE, serviceItem);

        targetWorkspace.removeDatasets(ids.orphans);
        return serviceItem;

    }

    /**
     * Opens a new context on each call, so this workspace is a separate object from the one the
     * copy step opens.
     */
    private Workspace getWorkspace(String workspaceName) {
        ArcGISServerRelationalDataStoreContext arcGISServerRelationalDataStoreContext = ArcGISServerRelationalDataStoreContext.create(workspaceName, serviceRequest, false);
        return arcGISServerRelationalDataStoreContext.workspace;
    }


    /**
     * Splits dataset ids by membership. For target ids [a, b, c] and input [b, d], reused is [b]
     * and orphans are [a, c]; input and preexisting keep the raw lists.
     */
    private static class DatasetIds {
        final List<String> input= new ArrayList<>();
        final List<String> preexisting = new ArrayList<>();

        final List<String> orphans = new ArrayList<>();
        final List<String> reused = new ArrayList<>();

        public DatasetIds( Workspace targetWorkspace, List<String> inputDatasetIds ) {

            input.addAll(inputDatasetIds);

            preexisting.addAll(targetWorkspace.getDatasetIds());

            // preexisting datasets that are also in the input
            reused.addAll(inputDatasetIds);
            // retainAll and removeAll match by String equality and keep any duplicates present in
            // the list being filtered.
            reused.retainAll(preexisting);

            // preexisting datasets that are not in the input
            orphans.addAll(preexisting);
            orphans.removeAll(inputDatasetIds);
        }

    }
}
