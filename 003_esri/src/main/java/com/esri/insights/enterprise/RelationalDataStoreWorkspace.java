/*
 * Stores a workspace's analysis results and their references in two tables, datasets and refs,
 * where each row is keyed by result id plus workspace name. Each method takes its own connection
 * from the shared DataSource, runs its statements and turns any SQLException into an
 * InsightsException. Results are written as JSON in a json-typed PGobject; when read back, the
 * connector named in a result can rewrite it through afterGetResultFromWorkspace. Deletion is
 * handed to a fresh CleanupServiceRDS, and packaging and exporting to ItemPackager and
 * DatasetExporter, all given the same ConnectorStore.
 */
package com.esri.insights.enterprise;

import com.esri.insights.CleanupService;
import com.esri.insights.ConnectorStore;
import com.esri.insights.DatasetExporter;
import com.esri.insights.FeatureServicePublisher;
import com.esri.insights.InsightsPackage;
import com.esri.insights.ItemPackager;
import com.esri.insights.Workspace;
import com.esri.insights.api.Connector;
import com.esri.insights.api.Empty;
import com.esri.insights.api.Errors;
import com.esri.insights.api.ExportFormat;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Reference;
import com.esri.insights.api.Result;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.google.common.collect.Iterables;

import java.nio.ByteBuffer;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.postgresql.util.PGobject;

public class RelationalDataStoreWorkspace implements Workspace {

  /**
   * Sixteen bytes hold the two 64-bit halves of a UUID.
   */
  private static final int RANDOM_ID_BYTE_LENGTH = 16;

  /**
   * Workspace name; it is returned by getId and bound as the workspace column in every query, so
   * it scopes all reads and writes.
   */
  private final String name;
  private final DataSource dataSource;
  /**
   * May be null: clone builds its new workspaces with no item id.
   */
  private final String itemId;
  private final ConnectorStore connectorStore;

  public RelationalDataStoreWorkspace(String name, DataSource dataSource, String itemId,
      ConnectorStore connectorStore) {
    this.name = name;
    this.dataSource = dataSource;
    this.itemId = itemId;
    this.connectorStore = connectorStore;
  }

  /**
   * Encodes the UUID's 16 bytes as URL-safe Base64, which gives 22 characters plus "==" padding.
   * It then strips '=', '-' and '_', so the id holds only letters and digits and is 22 characters
   * long minus however many '-' or '_' were removed.
   */
  private static String generateId() {
    UUID uuid = UUID.randomUUID();
    ByteBuffer bb = ByteBuffer.wrap(new byte[RANDOM_ID_BYTE_LENGTH]);
    bb.putLong(uuid.getMostSignificantBits());
    bb.putLong(uuid.getLeastSignificantBits());
    return Base64.getUrlEncoder().encodeToString(bb.array()).replaceAll("[-_=]", "");
  }

  /**
   * Typing the object as json makes the PostgreSQL driver bind the value as JSON instead of plain
   * text.
   */
  private static PGobject getResultAsJson(Result result) throws SQLException {
    PGobject info = new PGobject();
    info.setType("json");
    info.setValue(JsonUtils.toJson(result));
    return info;
  }

  @Override
  public String getId() {
    return name;
  }

  @Override
  public String getItemId() {
    return itemId;
  }

  @Override
  public List<String> getResultIds() {
    try (Connection connection = dataSource.getConnection();
        PreparedStatement ps = connection.prepareStatement("SELECT id FROM datasets WHERE workspace=?")) {
      ps.setString(1, getId());

      try (ResultSet rs = ps.executeQuery()) {
        List<String> datasets = new LinkedList<>();
        while (rs.next()) {
          datasets.add(rs.getString("id"));
        }
        return datasets;
      }
    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
  }

  @Override
  public Result getResult(String id) {
    try (Connection connection = dataSource.getConnection();
        PreparedStatement ps = connection.prepareStatement("SELECT info FROM datasets WHERE id=? AND workspace=?")) {
      ps.setString(1, id);
      ps.setString(2, getId());

      try (ResultSet rs = ps.executeQuery()) {
        // No row, including a row that exists only under another workspace, yields
        // RESULT_NOT_FOUND carrying the id.
        if (!rs.next()) {
          throw Errors.RESULT_NOT_FOUND.exception("id", id);
        }
        Result result = JsonUtils.fromJson(rs.getString("info"), Result.class);

        return runGetResultHook(result, id);
      }

    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
  }

  /**
   * The hook runs only when the result names a connector and the store creates one for it;
   * otherwise the stored result is returned unchanged.
   */
  private Result runGetResultHook(Result result, String id) {
    if (result.getConnectorId() != null) {
      Connector connector = connectorStore.create(result.getConnectorId());
      if (connector != null) {
        return connector.afterGetResultFromWorkspace(result, id);
      }
    }
    return result;
  }

  /**
   * For each source result, copies every refs row it has in this workspace onto datasetId and
   * sends all copies as one batch; a source id listed twice copies its rows twice.
   */
  private void inheritReferences(List<String> resultIds, String datasetId, Connection connection) throws SQLException {
    try (PreparedStatement pstmt = connection.prepareStatement(
        "INSERT INTO refs (dataset,workspace,type,name)"
            + " SELECT ?,workspace,type,name FROM refs WHERE dataset = ? AND workspace = ?")) {
      for (String derivedFromResult : resultIds) {
        pstmt.setString(1, datasetId);
        pstmt.setString(2, derivedFromResult);
        pstmt.setString(3, getId());
        pstmt.addBatch();
      }

      pstmt.executeBatch();
    }
  }

  @Override
  public void inheritReferences(List<String> sourceIds, String id) {
    // When ListUtils reports the list empty, no connection is opened at all.
    if (!ListUtils.isEmpty(sourceIds)) {

      try (Connection connection = dataSource.getConnection()) {

        inheritReferences(sourceIds, id, connection);
      } catch (SQLException e) {
        throw InsightsException.propagate(e);
      }
    }
  }

  @Override
  public String newResult() {
    String datasetId = generateId();
    try (Connection connection = dataSource.getConnection();
        PreparedStatement ps = connection.prepareStatement("INSERT INTO datasets (id,workspace,info) VALUES (?,?,?)")) {
      ps.setString(1, datasetId);
      ps.setString(2, getId());
      ps.setObject(3, getResultAsJson(new Empty(-1)));
      ps.executeUpdate();
      return datasetId;
    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
  }

  @Override
  public String newResult(String datasetId, String otherWorkspace) {
    try (Connection connection = dataSource.getConnection();
        PreparedStatement insert = connection.prepareStatement("INSERT INTO datasets (id,workspace,info) VALUES (?,?,'{}')");
        PreparedStatement check = connection.prepareStatement("SELECT * FROM datasets WHERE id=? AND workspace=?")) {
      check.setString(1, datasetId);
      check.setString(2, otherWorkspace);
      try(ResultSet resultSet = check.executeQuery()) {
        if (!resultSet.next()) {
          // This IllegalStateException is not a SQLException, so it reaches the caller unwrapped.
          throw new IllegalStateException(String.format("Id %s not found in workspace %s", datasetId, otherWorkspace));
        } else {
          insert.setString(1, datasetId);
          insert.setString(2, getId());
          insert.executeUpdate();
        }
      }
      return datasetId;
    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
  }

  @Override
  public String insertResult(String datasetId, Result result) {
    try (Connection connection = dataSource.getConnection();
        PreparedStatement ps = connection.prepareStatement("INSERT INTO datasets (id,workspace,info) VALUES (?,?,?)")) {
      ps.setString(1, datasetId);
      ps.setString(2, getId());
      ps.setObject(3, getResultAsJson(result));
      ps.executeUpdate();
      return datasetId;
    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
  }

  @Override
  public void updateResult(String id, Result result) {
    try (Connection connection = dataSource.getConnection();
        PreparedStatement ps = connection.prepareStatement("UPDATE datasets SET info=? WHERE id=? AND workspace=?")) {
      ps.setObject(1, getResultAsJson(result));
      ps.setString(2, id);
      ps.setString(3, getId());
      ps.executeUpdate();
    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
  }

  @Override
  public void addReference(String datasetId, Reference reference) {
    // getResult throws RESULT_NOT_FOUND for an unknown id and also applies the connector hook
    // before the connector id is checked.
    Result result = getResult(datasetId);
    if (result.getConnectorId() == null) {
      throw new IllegalStateException("Cannot add reference for result that doesn't have a connector ID");
    }

    // The NOT EXISTS guard makes the insert idempotent: adding the same type and name twice leaves
    // one row. Parameters 5 to 8 repeat 1 to 4 for the guard.
    try (Connection connection = dataSource.getConnection();
        PreparedStatement ps = connection.prepareStatement(
            "INSERT INTO refs (dataset,workspace,type,name) SELECT ?,?,?,?"
                + " WHERE NOT EXISTS (SELECT * FROM refs WHERE dataset=? AND workspace=? AND type=? AND name=?)")

    ) {
      ps.setString(1, datasetId);
      ps.setString(2, getId());
      ps.setString(3, reference.getType().name());
      ps.setString(4, reference.getName());
      ps.setString(5, datasetId);
      ps.setString(6, getId());
      ps.setString(7, reference.getType().name());
      ps.setString(8, reference.getName());
      ps.execute();
    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
  }

  @Override
  public void removeReference(String datasetId, Reference reference) {
    Result result = getResult(datasetId);
    if (result.getConnectorId() == null) {
      throw new IllegalStateException("Cannot add reference for result that doesn't have a connector ID");
    }

    // Removing a reference that is not stored deletes nothing and is not an error.
    try (Connection connection = dataSource.getConnection();
        PreparedStatement ps = connection
            .prepareStatement("DELETE FROM refs WHERE dataset=? AND workspace=? AND type=? AND name=?")) {
      ps.setString(1, datasetId);
      ps.setString(2, getId());
      ps.setString(3, reference.getType().name());
      ps.setString(4, reference.getName());
      ps.execute();
    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
  }

  /**
   * A new CleanupServiceRDS is built on each call, so nothing is kept between deletions.
   */
  @Override
  public void deleteDatasets(List<String> datasets) {
    CleanupService<RelationalDataStoreWorkspace> cleanupService =
        new CleanupServiceRDS(this, dataSource, connectorStore);
    cleanupService.delete(datasets);
  }

  @Override
  public void deleteReferencesFor(List<String> datasets) {
    CleanupService<RelationalDataStoreWorkspace> cleanupService =
        new CleanupServiceRDS(this, dataSource, connectorStore);
    cleanupService.deleteReferences(datasets);
  }

  @Override
  public ItemPackager<PostgresField, PostgresDataset> getItemPackager(InsightsPackage.PackageType packageType,
      String isLive, String packageConnectionData, String itemJson, String connectionJson, String datasetsJson,
      @Nullable String updateConnectionJson, @Nullable String updateDatasetIdsJson) {
    return new ItemPackager.Builder<PostgresField, PostgresDataset>()
        .withHostedConnectorId("arcgis-relational-datastore")
        .withConnectorStore(connectorStore)
        .withPackageType(packageType)
        .withIsLive(isLive)
        .withPackageConnectionData(packageConnectionData)
        .withItemJson(itemJson)
        .withConnectionJson(connectionJson)
        .withDatasetQueries(datasetsJson, this::getResult)
        .withUpdateConnectionMap(updateConnectionJson)
        .withUpdateDatasetIdsMap(updateDatasetIdsJson)
        .build();
  }

  @Override
  public DatasetExporter getDatasetExporter(String itemName, Dataset dataset,
      Collection<FeatureServicePublisher.FieldOverride> fieldOverrides, ExportFormat format, String errorMessage) {
    return new DatasetExporter(itemName, dataset, fieldOverrides, format, errorMessage, connectorStore);
  }

  @Override
  public Workspace clone(String targetWorkspaceName, List<String> datasetsToInclude) {

    List<String> datasets = ListUtils.newList(datasetsToInclude);

    if (datasets.isEmpty()) {
      datasets.addAll(getResultIds());
    }

    // With still nothing to copy, no SQL runs and the returned workspace is empty.
    if (datasets.isEmpty()) { // nothing to clone, return new instance
      return new RelationalDataStoreWorkspace(targetWorkspaceName, dataSource, null, connectorStore);
    }

    try (Connection connection = dataSource.getConnection();
        PreparedStatement datasetStmt = connection.prepareStatement(
            "INSERT INTO datasets (id,workspace,progress,info) "
                + "SELECT id,?,-1,info FROM datasets WHERE workspace=? AND id = ANY(?)");
        PreparedStatement referenceStmt = connection.prepareStatement(
            "INSERT INTO refs (dataset,workspace,type,name) "
                + "SELECT dataset,?,type,name FROM refs WHERE workspace=? AND dataset = ANY(?)")) {

      // All ids go into one text array bound to "= ANY(?)", so each statement copies every
      // selected dataset in a single round trip.
      Array datasetIds = connection.createArrayOf("text", Iterables.toArray(datasets, String.class));

      datasetStmt.setString(1, targetWorkspaceName);
      datasetStmt.setString(2, this.name);
      datasetStmt.setArray(3, datasetIds);
      // Dataset rows are copied before their refs; the returned workspace has a null item id.
      datasetStmt.execute();

      referenceStmt.setString(1, targetWorkspaceName);
      referenceStmt.setString(2, this.name);
      referenceStmt.setArray(3, datasetIds);
      referenceStmt.execute();

      return new RelationalDataStoreWorkspace(targetWorkspaceName, dataSource, null, connectorStore);
    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
  }

  @Override
  public void delete() {
    deleteDatasets(getResultIds());
    if (!getResultIds().isEmpty()) {
      throw new IllegalStateException("Workspace should not have any results");
    }
  }
}
