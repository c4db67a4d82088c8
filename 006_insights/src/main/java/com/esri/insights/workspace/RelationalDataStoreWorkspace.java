/*
 * Keeps a workspace's datasets and their linked resources in a relational store: each dataset is a
 * row in insights.datasets keyed by id and workspace, with its JSON in info and a progress column,
 * and insights.refs lists the tables, services, indexes, service items and ADS catalogs it owns.
 * Each operation takes its own connection from relationalDataStoreService and closes it in
 * try-with-resources, and every query is scoped by workspaceName. Removal runs in a fixed order:
 * shared reference rows are dropped first, then each remaining resource is deleted by type, then
 * the reference rows whose deletion worked, and last only those dataset rows that have no
 * reference rows left.
 */
package com.esri.insights.workspace;

import com.esri.ads.dialect.IFeatureLayerSupport;
import com.esri.ads.dialect.IWritebackSupport;
import com.esri.insights.FeatureServiceService;
import com.esri.insights.RelationalDataStoreService;
import com.esri.insights.Server;
import com.esri.insights.ServiceUrlProvider;
import com.esri.insights.client.Portal;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.AGSDatasetJsonSerializer;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.log.LogCode;
import com.esri.insights.log.Logger;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.InsightsLoggerFactory;
import com.esri.insights.utils.Utils;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;

import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.postgresql.util.PGobject;

@SuppressWarnings("Duplicates")
public class RelationalDataStoreWorkspace implements Workspace {
  private final Logger logger = InsightsLoggerFactory.getLogger(RelationalDataStoreWorkspace.class);

  /**
   * Bound as the workspace column in every query, so two instances with different names see
   * separate sets of rows in the same tables.
   */
  private final String workspaceName;

  // TODO: revisit encapsulation
  public final RelationalDataStoreService relationalDataStoreService;
  public final FeatureServiceService featureServiceService;
  public final Portal portal;

  private final ServiceUrlProvider serviceUrlProvider;

  private String lastSession;
  /**
   * Cached results folder id, filled on the first call to getResultsFolder.
   */
  private String resultsFolder;

  public RelationalDataStoreWorkspace(String workspaceName,
                                      RelationalDataStoreService relationalDataStoreService,
                                      FeatureServiceService featureServiceService,
                                      Portal portal,
                                      ServiceUrlProvider serviceUrlProvider) {
    this.workspaceName = workspaceName;
    this.relationalDataStoreService = relationalDataStoreService;
    this.featureServiceService = featureServiceService;
    this.portal = portal;
    this.serviceUrlProvider = serviceUrlProvider;
  }

  public String getLastSession() {
    return lastSession;
  }

  public void setLastSession(String lastSession) {
    this.lastSession = lastSession;
  }

  @Override
  public String getResultsFolder() {
    // Three steps: the cached field, then the folder already recorded on the server for this
    // workspace, and only if both are null a new portal folder that is then recorded.
    if (resultsFolder == null) {
      resultsFolder = Server.INSTANCE.getResultsFolder(workspaceName);
      if (resultsFolder == null) {
        // The field is assigned before the save below, so if that save throws, a later call
        // returns this folder from the cache without trying to save it again.
        resultsFolder = portal.createFolder(Server.INSTANCE.getResultsFolderName(), "");
        try {
          Server.INSTANCE.setResultsFolder(workspaceName, resultsFolder);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }
    return resultsFolder;
  }

  @Override
  public Dataset getDataset(String id, boolean excludeFlatViewEntity) {
    try (
        AGSConnection connection = relationalDataStoreService.getConnection();
        PreparedStatement ps =
            connection.prepareStatement("SELECT info,progress FROM insights.datasets WHERE id=? AND workspace=?")
    ) {
      ps.setString(1, id);
      ps.setString(2, workspaceName);
      ResultSet rs = ps.executeQuery();
      if (rs.next()) {
        // getInt returns 0 for a SQL NULL, so wasNull is what tells a NULL progress apart; NULL
        // progress means the dataset is no longer in progress.
        int p = rs.getInt("progress");
        boolean ready = rs.wasNull();
        String info = rs.getString("info");
        // With stored JSON the dataset is rebuilt from it and given a null progress when finished,
        // else the stored number.
        if (info != null) {
          String json = rs.getString("info");
          Dataset result = fromJson(json, excludeFlatViewEntity);
          result.setProgress(ready ? null : p);
          return result;
        } else {
          Dataset result = DatasetFactory.createPlaceholderDataset(id);
          if (ready) {
            result.failed(new InsightsException(LogCode.EMPTY_DATASET, ImmutableMap.of("id", id)));
          } else {
            result.setProgress(p);
          }
          return result;
        }
      } else {
        // No row for this id in this workspace gives a failed placeholder rather than null or an
        // exception.
        Dataset placeholder = DatasetFactory.createPlaceholderDataset(id);
        placeholder.failed(new InsightsException(LogCode.DATASET_NOT_EXISTS));
        return placeholder;
      }
    } catch (SQLException e) {
      // Unlike the other methods, a SQL error here is not thrown but returned as a failed
      // placeholder, so callers must check the dataset's state.
      Dataset dataset = DatasetFactory.createPlaceholderDataset(id);
      dataset.failed(new InsightsException(LogCode.UNKNOWN_ERROR));
      return dataset;
    }
  }

  @Override
  public List<String> getDatasetIds() {
    try (
        AGSConnection connection = relationalDataStoreService.getConnection();
        PreparedStatement ps = connection.prepareStatement("SELECT id FROM insights.datasets WHERE workspace=?")
    ) {
      ps.setString(1, workspaceName);
      List<String> datasets = new LinkedList<>();
      ResultSet rs = ps.executeQuery();
      while (rs.next()) datasets.add(rs.getString("id"));
      return datasets;
    } catch (SQLException e) {
      // Throwables.propagate rethrows the checked SQLException wrapped in a RuntimeException.
      throw Throwables.propagate(e);
    }
  }

  @Override
  public void updateDataset(Dataset dataset) {
    try (
        AGSConnection connection = relationalDataStoreService.getConnection();
        PreparedStatement ps = connection.prepareStatement(
            "UPDATE insights.datasets SET info=?,progress=? WHERE id=? AND workspace=?")
    ) {
      // Typing the parameter as json lets PostgreSQL store the string in the json info column.
      PGobject info = new PGobject();
      info.setType("json");
      // call to toInternalJson, not toJson
      info.setValue(toInternalJson(dataset));
      ps.setObject(1, info);
      // Writing NULL for a finished dataset is what getDataset reads back as ready; any
      // in-progress value is stored as is.
      if (!dataset.isInProgress()) {
        ps.setNull(2, Types.INTEGER);
      } else {
        ps.setInt(2, dataset.getProgress());
      }
      ps.setString(3, dataset.getId());
      ps.setString(4, workspaceName);
      // An id with no row in this workspace updates zero rows and raises no error.
      ps.executeUpdate();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public List<Reference> getReferences(String dataset) {
    // The batch lookup only has keys for datasets that have reference rows, so this returns null,
    // not an empty list, for a dataset without references.
    return getReferences(Collections.singletonList(dataset)).get(dataset);
  }

  @Override
  public void addReference(String datasetId, Reference reference) {
    try (
        AGSConnection connection = relationalDataStoreService.getConnection();
        PreparedStatement ps =
            connection.prepareStatement("INSERT INTO insights.refs (dataset,workspace,type,name)" +
                " SELECT ?,?,?,? WHERE NOT EXISTS (SELECT 1 FROM insights.refs WHERE dataset=? AND workspace=?" +
                " AND type=? AND name=?)")
    ) {
      // The insert only runs when no identical row exists, so adding the same reference twice
      // leaves one row; parameters 5 to 8 repeat 1 to 4 for the NOT EXISTS check.
      ps.setString(1, datasetId);
      ps.setString(2, workspaceName);
      ps.setString(3, reference.getType().name());
      ps.setString(4, reference.getName());
      ps.setString(5, datasetId);
      ps.setString(6, workspaceName);
      ps.setString(7, reference.getType().name());
      ps.setString(8, reference.getName());
      ps.execute();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String getServiceName() {
    return workspaceName;
  }

  public ServiceUrlProvider getServiceUrlProvider() {
    return serviceUrlProvider;
  }

  @Override
  public String insertDataset() {
    // The row starts with progress -1 and no info, which getDataset reports as an in-progress
    // placeholder until updateDataset stores the JSON.
    String datasetId = Utils.generateId();
    try (
        AGSConnection connection = relationalDataStoreService.getConnection();
        PreparedStatement ps =
            connection.prepareStatement("INSERT INTO insights.datasets (id,progress,workspace) VALUES (?,-1,?)")
    ) {
      ps.setString(1, datasetId);
      ps.setString(2, workspaceName);
      ps.executeUpdate();
      return datasetId;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * @param references null to delete all references, or a non-empty list to delete specific references
   */
  @Override
  public void deleteReferenceEntries(String dataset, List<Reference> references) {
    // Both null and an empty list delete every reference row of the dataset, which is why
    // removeReferences never passes an empty list.
    if (references == null || references.isEmpty()) {
      try (
          AGSConnection connection = relationalDataStoreService.getConnection();
          PreparedStatement ps =
              connection.prepareStatement("DELETE FROM insights.refs WHERE dataset=? AND workspace=?")
      ) {
        ps.setString(1, dataset);
        ps.setString(2, workspaceName);
        ps.execute();
      } catch (SQLException e) {
        throw new RuntimeException(e);
      }
    } else {
      try (
          AGSConnection connection = relationalDataStoreService.getConnection();
          PreparedStatement ps =
              connection.prepareStatement("DELETE FROM insights.refs WHERE dataset=? AND workspace=? AND type=? AND name=?")
      ) {
        // One prepared statement is reused with a batch entry per reference and sent in a single
        // executeBatch.
        for (Reference ref : references) {
          ps.setString(1, dataset);
          ps.setString(2, workspaceName);
          ps.setString(3, ref.getType().toString());
          ps.setString(4, ref.getName());
          ps.addBatch();
        }
        ps.executeBatch();
      } catch (SQLException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public boolean datasetExists(String dataset) {
    try (
            AGSConnection connection = relationalDataStoreService.getConnection();
            PreparedStatement ps =
                    connection.prepareStatement("SELECT true FROM insights.datasets WHERE id=? AND workspace=? LIMIT 1")
    ) {
      ps.setString(1, dataset);
      ps.setString(2, workspaceName);
      ResultSet rs = ps.executeQuery();
      // True when at least one row matches, without reading its values.
      return rs.next();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void removeReferences(List<String> datasets) {
    // Must run before the lookup below: reference rows whose name and type also belong to another
    // dataset or workspace are removed first, so their shared resources are not deleted in the
    // steps that follow.
    deleteSharedReferences(datasets);
    Map<String, List<Reference>> datasetRefs = getReferences(datasets);
    datasetRefs.entrySet().forEach(entry -> {
      String dataset = entry.getKey();
      List<Reference> references = entry.getValue();
      List<Reference> keepRefs = new ArrayList<>();
      // Each helper handles one reference type, logs failures and adds the failed references to
      // keepRefs instead of throwing, so one failure does not stop the rest.
      deleteReferencesTablesViews(dataset, references, keepRefs);
      deleteManagedADSContent(dataset, references, keepRefs);
      deleteReferencesFeatureServices(dataset, references, keepRefs);
      deleteReferencesIndexes(dataset, references, keepRefs);
      deleteReferencesServiceItems(dataset, references, keepRefs);
      // With no failures, null deletes every reference row of the dataset; otherwise only the
      // successful ones are deleted. Example: references [table T, service S] where deleting S
      // fails gives keepRefs [S] and deletes only T's row.
      List<Reference> deleteRefs = keepRefs.isEmpty() ? null :
          references.stream().filter(r -> !keepRefs.contains(r))
              .collect(Collectors.toList());
      // an empty list would delete every entry, including the ones to keep
      if (deleteRefs == null || !deleteRefs.isEmpty()) {
        deleteReferenceEntries(dataset, deleteRefs);
      }
    });
  }

  private void deleteManagedADSContent(String dataset, List<Reference> references, List<Reference> keepRefs) {
    references.stream()
        .filter(ref -> ref.getType() == ReferenceType.ADS)
        .forEach(ref -> {
          // For ADS references the stored name is the catalog id to drop.
          String catalogId = ref.getName();
          try {
            // Any failure here, including a dataset that is not an ADSDataset and so fails the
            // cast, lands in the catch and keeps the reference.
            ADSDataset adsDataset = (ADSDataset) getDataset(dataset);
            // The dialect is closed by try-with-resources; a dialect without writeback support
            // drops nothing, yet the reference is not kept and its row is deleted.
            try (IFeatureLayerSupport dialect =
                     ADSConfigManager.getDialect(adsDataset.getAnalyticDataset())) {
              // call to dialect to drop contents
              if (dialect instanceof IWritebackSupport) {
                ((IWritebackSupport) dialect).drop(catalogId);
              }
            }
          } catch (Exception e) {
            keepRefs.add(ref);
            removeDatasetException(e, ref, dataset);
          }
        });
  }

  @Override
  public void removeDatasets(List<String> datasets) {
    // The order matters: deleteDatasets skips any dataset that still has reference rows, so a
    // dataset whose resource deletion failed keeps its row.
    removeReferences(datasets);
    deleteDatasets(datasets);
  }

  /**
   * @param excludeTypes reference types to exclude during cloning
   * @param resetProgress whether the cloned datasets get their progress reset to -1
   */
  @Override
  public void cloneDatasets(String fromWorkspace, @Nullable List<String> datasets,
                            List<ReferenceType> excludeTypes, boolean resetProgress) {
    // A null list clones every dataset of fromWorkspace, while an empty list clones nothing.
    if (datasets != null) {
      if (datasets.isEmpty()) return;
      String sql;
      // Rows are copied with the same id into this workspace; with resetProgress the copy gets
      // progress -1, otherwise the source progress.
      if (resetProgress)
        sql = "INSERT INTO insights.datasets (id,workspace,progress,info) SELECT id,?,-1,info FROM insights.datasets "
              + "WHERE workspace=? AND id=ANY(?)";
      else
        sql = "INSERT INTO insights.datasets (id,workspace,progress,info) SELECT id,?,progress,info FROM insights.datasets "
              + "WHERE workspace=? AND id=ANY(?)";
      try (AGSConnection connection = relationalDataStoreService.getConnection();
           PreparedStatement cloneDatasetsPstmt = connection.prepareStatement(sql);
           PreparedStatement cloneReferencesPstmt = connection.prepareStatement(
               "INSERT INTO insights.refs (dataset,workspace,type,name) "
               + "SELECT dataset,?,type,name FROM insights.refs "
               + "WHERE workspace=? AND dataset=ANY(?) AND type <> ALL(?)")) {
        // The id array is built once and bound to both statements' ANY(?) filters.
        Array datasetIds = connection.createStringArrayOf(datasets);
        cloneDatasetsPstmt.setString(1, workspaceName);
        cloneDatasetsPstmt.setString(2, fromWorkspace);
        cloneDatasetsPstmt.setArray(3, datasetIds);
        cloneDatasetsPstmt.execute();

        // With an empty excludeTypes array, type <> ALL(?) is true for every row, so all
        // references are copied.
        Array excludeTypesArray = connection.createStringArrayOf(excludeTypes.stream()
            .map(Enum::toString)
            .collect(Collectors.toList()));
        cloneReferencesPstmt.setString(1, workspaceName);
        cloneReferencesPstmt.setString(2, fromWorkspace);
        cloneReferencesPstmt.setArray(3, datasetIds);
        cloneReferencesPstmt.setArray(4, excludeTypesArray);
        cloneReferencesPstmt.execute();
      } catch (SQLException e) {
        throw new RuntimeException(e);
      }
    }
    else {
      // Same two steps as above without an id filter, covering every dataset of fromWorkspace.
      String sql;
      if (resetProgress)
        sql = "INSERT INTO insights.datasets (id,workspace,progress,info) SELECT id,?,-1,info FROM insights.datasets "
              + "WHERE workspace=?";
      else
        sql = "INSERT INTO insights.datasets (id,workspace,progress,info) SELECT id,?,progress,info FROM insights.datasets "
              + "WHERE workspace=?";
      try (AGSConnection connection = relationalDataStoreService.getConnection();
           PreparedStatement cloneDatasetsPstmt = connection.prepareStatement(sql);
           PreparedStatement cloneReferencesPstmt = connection.prepareStatement(
               "INSERT INTO insights.refs (dataset,workspace,type,name) "
               + "SELECT dataset,?,type,name FROM insights.refs "
               + "WHERE workspace=? AND type <> ALL(?)")) {
        cloneDatasetsPstmt.setString(1, workspaceName);
        cloneDatasetsPstmt.setString(2, fromWorkspace);
        cloneDatasetsPstmt.execute();

        Array excludeTypesArray = connection.createStringArrayOf(excludeTypes.stream()
            .map(Enum::toString)
            .collect(Collectors.toList()));
        cloneReferencesPstmt.setString(1, workspaceName);
        cloneReferencesPstmt.setString(2, fromWorkspace);
        cloneReferencesPstmt.setArray(3, excludeTypesArray);
        cloneReferencesPstmt.execute();
      } catch (SQLException e) {
        throw new RuntimeException(e);
      }
    }
  }

  @Override
  public boolean isWorkspaceFeatureService(String name, String fromWorkspace, String id) {
    // The lookup uses fromWorkspace rather than this workspace and only matches SERVICE references
    // with this exact name.
    try (
        AGSConnection connection = relationalDataStoreService.getConnection();
        PreparedStatement ps =
            connection.prepareStatement("SELECT true FROM insights.refs WHERE dataset=? AND type='SERVICE' AND name=? AND workspace=? LIMIT 1")
    ) {
      ps.setString(1, id);
      ps.setString(2, name);
      ps.setString(3, fromWorkspace);
      ResultSet rs = ps.executeQuery();
      return rs.next();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * This form is what updateDataset stores in the info column.
   */
  public String toInternalJson(Dataset dataset) {
    return AGSDatasetJsonSerializer.toInternalJson(dataset);
  }

  public String toPublicJson(Dataset dataset) {
    return AGSDatasetJsonSerializer.toPublicJson(dataset);
  }

  /**
   * The serializer is given this workspace and its services so that rebuilt datasets can reach
   * them.
   */
  public Dataset fromJson(String json, boolean excludeFlatViewEntity) {
    return AGSDatasetJsonSerializer.fromJson(json,
                                             excludeFlatViewEntity,
                                             this,
                                             relationalDataStoreService,
                                             serviceUrlProvider);
  }

  public boolean isHosted(Dataset<? extends Dataset.Field> dataset) {
    return dataset instanceof HostedDataset;
  }

  private void deleteDatasets(List<String> datasets) {
    // The NOT IN subquery keeps any dataset that still has a row in insights.refs for the same id
    // and workspace, so only datasets whose references were all cleared are deleted.
    try (
        AGSConnection connection = relationalDataStoreService.getConnection();
        PreparedStatement ps =
            connection.prepareStatement("DELETE FROM insights.datasets WHERE id=ANY(?) AND workspace=? AND (id,workspace) NOT IN (SELECT dataset,workspace FROM insights.refs)")
    ) {
      ps.setArray(1, connection.createStringArrayOf(datasets));
      ps.setString(2, workspaceName);
      ps.execute();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  private void deleteSharedReferences(List<String> datasets) {
    // Example: dataset a in workspace w references service svc1, which dataset b in w also
    // references; the (svc1, SERVICE) row of a is deleted here, so removal never sees it and svc1
    // survives. A row counts as shared when its dataset is outside the list or its workspace
    // differs.
    try (
        AGSConnection connection = relationalDataStoreService.getConnection();
        PreparedStatement ps =
            connection.prepareStatement(
                "DELETE FROM insights.refs WHERE dataset=ANY(?) AND workspace=? AND (name,type) IN " +
                    "(SELECT name,type FROM insights.refs WHERE NOT dataset=ANY(?) OR workspace<>?)")
    ) {
      Array datasetIds = connection.createStringArrayOf(datasets);
      ps.setArray(1, datasetIds);
      ps.setString(2, workspaceName);
      ps.setArray(3, datasetIds);
      ps.setString(4, workspaceName);
      ps.execute();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  private void deleteReferencesTablesViews(String dataset, List<Reference> references, List<Reference> keepRefs) {
    references.stream()
        .filter(ref -> ref.getType() == ReferenceType.TABLE)
        .forEach(ref -> {
          // Table references are stored as schema.table; the first two dot-separated parts are
          // used as schema and name.
          String fqTableOrView = ref.getName();
          String[] split = fqTableOrView.split("\\.");
          String schema = split[0];
          String tableOrView = split[1];
          // Only objects in the store's data schema are dropped; references to other schemas are
          // neither dropped nor kept, so their rows are still deleted.
          if (relationalDataStoreService.getDataSchema().equals(schema)) {
            try {
              relationalDataStoreService.dropTableOrView(tableOrView);
            } catch (Exception e) {
              keepRefs.add(ref);
              removeDatasetException(e, ref, dataset);
            }
          }
        });
  }

  private void deleteReferencesFeatureServices(String dataset, List<Reference> references, List<Reference> keepRefs) {
    references.stream()
        .filter(ref -> ref.getType() == ReferenceType.SERVICE)
        .forEach(ref -> {
          try {
            featureServiceService.deleteFeatureService(ref.getName());
          } catch (Exception e) {
            keepRefs.add(ref);
            removeDatasetException(e, ref, dataset);
          }
        });
  }

  private void deleteReferencesIndexes(String dataset, List<Reference> references, List<Reference> keepRefs) {
    references.stream()
        .filter(ref -> ref.getType() == ReferenceType.INDEX)
        .forEach(ref -> {
          try {
            // The single index name is wrapped in a one-element list for the batch delete call.
            relationalDataStoreService.deleteIndexes(Arrays.asList(ref.getName()));
          } catch (Exception e) {
            keepRefs.add(ref);
            removeDatasetException(e, ref, dataset);
          }
        });
  }

  private void deleteReferencesServiceItems(String dataset, List<Reference> references, List<Reference> keepRefs) {
    references.stream()
        .filter(ref -> ref.getType() == ReferenceType.SERVICE_ITEM)
        .forEach(ref -> {
          try {
            featureServiceService.deleteFeatureServiceItem(ref.getName());
          } catch (Exception e) {
            keepRefs.add(ref);
            removeDatasetException(e, ref, dataset);
          }
        });
  }

  private void removeDatasetException(Exception e, Reference ref, String dataset) {
    // Failures are only logged as warnings with reference, dataset and workspace, and not
    // rethrown, so removal goes on.
    logger.warn(LogCode.DELETE_REFERENCE_FAILED, ref.getName(), ref.getType(), dataset, workspaceName, e);
  }

  private Map<String, List<Reference>> getReferences(List<String> datasets) {
    try (AGSConnection connection = relationalDataStoreService.getConnection();
         PreparedStatement ps =
             connection.prepareStatement("SELECT name,type,dataset FROM insights.refs WHERE dataset=ANY(?) AND workspace=?")) {
      Array datasetIds = connection.createStringArrayOf(datasets);
      ps.setArray(1, datasetIds);
      ps.setString(2, workspaceName);
      ResultSet rs = ps.executeQuery();
      Map<String, List<Reference>> references = new HashMap<>();
      while (rs.next()) {
        String ref = rs.getString(1);
        String type = rs.getString(2);
        String dataset = rs.getString(3);
        // Rows are grouped by dataset column; ReferenceType.valueOf throws
        // IllegalArgumentException for a stored type string that names no constant.
        if (references.containsKey(dataset)) references.get(dataset).add(new Reference(ref, ReferenceType.valueOf(type)));
        else {
          List<Reference> refList = new ArrayList<>();
          refList.add(new Reference(ref, ReferenceType.valueOf(type)));
          references.put(dataset, refList);
        }
      }
      // Datasets with no reference rows are absent from the map, not mapped to empty lists.
      return references;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }
}
