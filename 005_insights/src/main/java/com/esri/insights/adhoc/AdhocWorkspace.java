/*
 * A workspace that layers an in-memory dataset store over a base workspace. Ids made by
 * insertDataset and datasets written by updateDataset live only in localDatasetCache, each held as
 * internal JSON plus a progress value. Reads check that cache first and fall back to the base
 * workspace for other ids. References are not tracked, and several management operations throw
 * NotImplementedException. Datasets are converted through toInternalJson and fromJson.
 */
package com.esri.insights.adhoc;

import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.log.LogCode;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.Utils;
import com.esri.insights.workspace.Reference;
import com.esri.insights.workspace.ReferenceType;
import com.esri.insights.workspace.Workspace;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.apache.commons.lang3.NotImplementedException;

public abstract class AdhocWorkspace implements Workspace {
    private final Workspace baseWorkspace;
    /**
     * Used by the one-argument getDataset; the two-argument form takes the caller's flag instead.
     */
    protected boolean excludeFlatEntities = true;
    /**
     * Keyed by dataset id; an entry here takes precedence over the base workspace for that id.
     */
    private final Map<String, AdhocWorkspace.DatasetRecord> localDatasetCache = new ConcurrentHashMap();

    public AdhocWorkspace(Workspace baseWorkspace) {
        this.baseWorkspace = baseWorkspace;
    }

    public String getLastSession() {
        throw new NotImplementedException("getLastSession");
    }

    public void setLastSession(String lastSession) {
        throw new NotImplementedException("setLastSession");
    }

    public String getResultsFolder() {
        throw new NotImplementedException("getResultsFolder");
    }

    public Dataset getDataset(String datasetId) {
        if (this.localDatasetCache.containsKey(datasetId)) {
            AdhocWorkspace.DatasetRecord record = this.localDatasetCache.get(datasetId);
            String id = record.datasetId;
            // A null progress marks the record as finished.
            boolean ready = record.progress == null;
            // If there is no JSON yet, a finished record means the dataset ended empty, so a
            // placeholder marked failed with EMPTY_DATASET is returned. Otherwise the placeholder
            // carries the stored progress, as happens right after insertDataset with LOADING.
            if (record.info == null) {
                Dataset dataset = DatasetFactory.createPlaceholderDataset(id);
                if (ready) {
                    dataset.failed(new InsightsException(LogCode.EMPTY_DATASET, ImmutableMap.of("id", id)));
                } else {
                    dataset.setProgress(record.progress);
                }

                return dataset;
            } else {
                return this.fromJson(record.info, this.excludeFlatEntities);
            }
        } else {
            return this.baseWorkspace.getDataset(datasetId);
        }
    }

    /**
     * Same lookup as above, except that the caller's flag replaces excludeFlatEntities for both
     * the JSON decoding and the base workspace call.
     */
    public Dataset getDataset(String datasetId, boolean excludeFlatViewEntity) {
        if (this.localDatasetCache.containsKey(datasetId)) {
            AdhocWorkspace.DatasetRecord record = this.localDatasetCache.get(datasetId);
            String id = record.datasetId;
            boolean ready = record.progress == null;
            if (record.info == null) {
                Dataset dataset = DatasetFactory.createPlaceholderDataset(id);
                if (ready) {
                    dataset.failed(new InsightsException(LogCode.EMPTY_DATASET, ImmutableMap.of("id", id)));
                } else {
                    dataset.setProgress(record.progress);
                }

                return dataset;
            } else {
                return this.fromJson(record.info, excludeFlatViewEntity);
            }
        } else {
            return this.baseWorkspace.getDataset(datasetId, excludeFlatViewEntity);
        }
    }

    public List<String> getDatasetIds() {
        List<String> datasetIds = this.baseWorkspace.getDatasetIds();
        // Appends to the list the base workspace returned, so that list must be modifiable, or
        // addAll throws UnsupportedOperationException.
        datasetIds.addAll(this.localDatasetCache.keySet());
        return datasetIds;
    }

    public void updateDataset(Dataset dataset) {
        AdhocWorkspace.DatasetRecord datasetRecord;
        if (this.localDatasetCache.containsKey(dataset.getId())) {
            datasetRecord = this.localDatasetCache.get(dataset.getId());
        } else {
            // A dataset never inserted here still gets a record, so any dataset passed in is
            // served locally from then on.
            datasetRecord = new AdhocWorkspace.DatasetRecord(this.getServiceName(), dataset.getId());
        }

        // The JSON is replaced on every update; progress is cleared once the dataset is no longer
        // in progress, which getDataset reads as finished.
        datasetRecord.info = this.toInternalJson(dataset);
        if (!dataset.isInProgress()) {
            datasetRecord.progress = null;
        } else {
            datasetRecord.progress = dataset.getProgress();
        }

        this.localDatasetCache.put(dataset.getId(), datasetRecord);
    }

    public List<Reference> getReferences(String dataset) {
        // Always returns an empty list, and addReference below ignores its input.
        return Collections.emptyList();
    }

    public void addReference(String datasetId, Reference reference) {
    }

    public String getServiceName() {
        return this.baseWorkspace.getServiceName();
    }

    public void cloneDatasets(String workspace, @Nullable List<String> includeDatasets, List<ReferenceType> referenceTypes, boolean resetProgress) {
        throw new NotImplementedException("cloneDatasets");
    }

    public String insertDataset() {
        // The new record has no JSON and LOADING progress, so reads return a loading placeholder
        // until updateDataset stores the dataset.
        String datasetId = Utils.generateId();
        AdhocWorkspace.DatasetRecord datasetRecord = new AdhocWorkspace.DatasetRecord(this.getServiceName(), datasetId);
        this.localDatasetCache.put(datasetId, datasetRecord);
        return datasetId;
    }

    public void deleteReferenceEntries(String dataset, List<Reference> references) {
        throw new NotImplementedException("deleteReferenceEntries");
    }

    public boolean datasetExists(String dataset) {
        return false;
    }

    public void removeReferences(List<String> datasets) {
        throw new NotImplementedException("removeReferences");
    }

    public void removeDatasets(List<String> datasetIds) {
        throw new NotImplementedException("removeDatasets");
    }

    public boolean isWorkspaceFeatureService(String serviceName, String fromWorkspace, String datasetId) {
        return this.baseWorkspace.isWorkspaceFeatureService(serviceName, fromWorkspace, datasetId);
    }

    /**
     * Per-dataset state: info and progress change through updateDataset, while the workspace name
     * and dataset id stay fixed.
     */
    public static class DatasetRecord {
        public String info = null;
        public Integer progress = Dataset.Progress.LOADING;
        public final String workspaceName;
        public final String datasetId;

        public DatasetRecord(String workspaceName, String datasetId) {
            this.workspaceName = workspaceName;
            this.datasetId = datasetId;
        }
    }
}
