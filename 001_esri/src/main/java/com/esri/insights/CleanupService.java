/*
 * Removes stored results and the external references they registered, and leaves the storage
 * details to subclasses. delete clears references before deleting the result entries.
 * deleteReferences first drops shared reference entries and then groups the remaining references
 * by the connector that produced each result. It asks that connector's ReferenceCleaner to delete
 * them and finally removes each result's reference entries.
 */
package com.esri.insights;

import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.Reference;
import com.esri.insights.api.ReferenceCleaner;
import com.esri.insights.api.Result;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ListMultimap;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public abstract class CleanupService<T extends Workspace> {

  private final static Logger LOG = LoggerFactory.getLogger(CleanupService.class);

  protected final T workspace;
  private final ConnectorStore connectorStore;

  public CleanupService(T workspace, ConnectorStore connectorStore) {
    this.workspace = workspace;
    this.connectorStore = connectorStore;
  }

  public void delete(List<String> results) {
    // An empty list does nothing. References are cleared first because grouping them looks each
    // result up in the workspace.
    if (!results.isEmpty()) {
      deleteReferences(results);
      deleteResultEntries(results);
    }
  }

  public void deleteReferences(List<String> results) {
    deleteSharedReferenceEntries(results);

    ListMultimap<String, Reference> refs = getReferences(results);
    // A result that cannot be loaded, or that has no connector ID, falls into the "" group.
    Map<String, List<Map.Entry<String, Reference>>> connectorIdsToReferencesMap = refs.entries().stream().collect(Collectors.groupingBy(r -> {
      try {
        Result result = workspace.getResult(r.getKey());
        return MoreObjects.firstNonNull(result.getConnectorId(), "");
      } catch (Exception ignore) {
        return "";
      }
    }));

    for (Map.Entry<String, List<Map.Entry<String, Reference>>> connectorIdAndReferences : connectorIdsToReferencesMap.entrySet()) {
      String connectorId = connectorIdAndReferences.getKey();
      // Groups with a blank connector ID skip the cleaner, but their reference entries are still
      // deleted below.
      if (StringUtils.isNotBlank(connectorId)) {
        ReferenceCleaner referenceCleaner = connectorStore.create(connectorId).getReferenceCleaner();
        List<Reference> references = connectorIdAndReferences.getValue().stream().map(Map.Entry::getValue).collect(Collectors.toList());
        if (referenceCleaner != null) {
          referenceCleaner.deleteReferences(references);
        } else {
          LOG.error("Connector " + connectorId + " registered references, but does not havea ReferenceCleaner registered.");
        }
      }
      List<String> resultsInConnector = connectorIdAndReferences.getValue().stream().map(Map.Entry::getKey).collect(Collectors.toList());
      // The keys come from multimap entries, so a result with several references is passed here
      // once per reference.
      for (String result : resultsInConnector) {
        deleteReferenceEntries(result);
      }
    }
  }

  protected abstract void deleteResultEntries(List<String> results);

  protected abstract ListMultimap<String, Reference> getReferences(List<String> results);

  protected abstract void deleteSharedReferenceEntries(List<String> results);

  protected abstract void deleteReferenceEntries(String resultId);

}
