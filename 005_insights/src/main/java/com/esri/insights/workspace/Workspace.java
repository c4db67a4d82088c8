/*
 * Defines storage for datasets, their references and the workspace's session and results folder.
 * Default methods reduce single-item calls to their list-based forms, for example removeDataset to
 * removeDatasets. The addTableReference defaults record each table both as a managed entity on the
 * dataset and as a TABLE reference through addReference. The layer-cache and removeReference
 * defaults throw UnsupportedOperationException, so only implementations that override them support
 * those calls.
 */
package com.esri.insights.workspace;

import com.esri.insights.datasets.Dataset;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public interface Workspace {
  String getLastSession();

  void setLastSession(String session);

  String getResultsFolder();

  /**
   * Uses strict lookup; callers that need the lenient form must pass false explicitly.
   */
  default Dataset getDataset(String datasetId) {
    return getDataset(datasetId, true);
  }

  Dataset getDataset(String datasetId, boolean strict);

  List<String> getDatasetIds();

  void updateDataset(Dataset dataset);

  List<Reference> getReferences(String datasetId);

  /**
   * Copies the related dataset's managed entities, turning each one into a table name with
   * toString. A null related dataset adds nothing.
   */
  default void addTableReference(Dataset dataset, Dataset relatedDataset) {
    if (relatedDataset != null) {
      for (Object entity : relatedDataset.getManagedEntities()) {
        addTableReference(dataset, entity.toString());
      }
    }
  }

  /**
   * A null table is ignored. Otherwise the table is added to the dataset's managed entities and
   * also recorded as a TABLE reference under the dataset's id.
   */
  default void addTableReference(Dataset dataset, String table) {
    if (table != null) {
      dataset.addManagedEntities(Collections.singletonList(table));
      addReference(dataset.getId(), new Reference(table, ReferenceType.TABLE));
    }
  }

  /**
   * Passes the dataset as its own related dataset, so each of its managed entities is recorded as
   * a TABLE reference.
   */
  default void addTableReference(Dataset dataset) {
    addTableReference(dataset, dataset);
  }

  void addReference(String datasetId, Reference reference);

  default void addFeatureServiceItemReference(String datasetId, String itemId) {
    addReference(datasetId, new Reference(itemId, ReferenceType.SERVICE_ITEM));
  }

  String getServiceName();

  String insertDataset();

  default void deleteReferenceEntries(String datasetId, Reference reference) {
    deleteReferenceEntries(datasetId, Collections.singletonList(reference));
  }

  void deleteReferenceEntries(String datasetId, List<Reference> references);

  boolean datasetExists(String datasetId);

  void removeReferences(List<String> datasetIds);

  default void removeDataset(String dataset) {
    removeDatasets(Collections.singletonList(dataset));
  }

  void removeDatasets(List<String> datasetIds);

  /**
   * The datasets argument may be null. What null selects is left to the implementation.
   */
  void cloneDatasets(String fromWorkspace, @Nullable List<String> datasets, List<ReferenceType> excludeReferences,
                     boolean resetProgress);

  boolean isWorkspaceFeatureService(String serviceName, String fromWorkspace, String datasetId);

  /**
   * Converts dataset to internal JSON string
   */
  String toInternalJson(Dataset dataset);

  /**
   * Produces public dataset JSON string
   */
  String toPublicJson(Dataset dataset);

  /**
   * Reads dataset from internal JSON
   */
  Dataset fromJson(String json, boolean readonly);

  /**
   * Removes every dataset in the workspace and skips the call entirely when there are none.
   */
  default void delete() {
    List<String> datasets = getDatasetIds();
    if (!datasets.isEmpty()) {
      removeDatasets(datasets);
    }
  }

  /**
   * The three layer-cache methods throw UnsupportedOperationException unless an implementation
   * overrides them.
   */
  default CachedAnalysisLayer cacheLayer(String layerUrl, String itemId, Long lastEditDate) {
    throw new UnsupportedOperationException("cacheLayer not supported by this implementation");
  }

  default CachedAnalysisLayer getCacheInfo(String layerUrl, String itemId, Long lastEditDate) {
    throw new UnsupportedOperationException("getCacheInfo not supported by this implementation");
  }

  default void updateCacheLayerInfo(CachedAnalysisLayer cacheInfo) {
    throw new UnsupportedOperationException("updateCacheLayerInfo not supported by this implementation");
  }

  default void removeReference(Reference reference) {
    throw new UnsupportedOperationException("Remove reference is not supported by this layer");
  }

  boolean isHosted(Dataset<? extends Dataset.Field> dataset);

}
