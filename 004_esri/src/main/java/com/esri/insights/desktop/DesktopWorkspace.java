/*
 * Keeps a workspace's results in a PostgreSQL database reached through the given DataSource. Each
 * result is a row of the datasets table that holds its Result serialized as JSON, and each
 * reference is a row of refs; both are keyed by dataset id and this workspace's id. Every method
 * borrows its own connection and closes it before returning, and SQL failures are rethrown through
 * InsightsException.propagate. Results are usually created with newResult, filled with
 * updateResult and read back through getResult, which lets the result's connector adjust them.
 * Deletion goes to CleanupServiceDesktop, and clone copies dataset and reference rows under a new
 * workspace id.
 */
package com.esri.insights.desktop;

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
import com.esri.insights.desktop.services.CleanupServiceDesktop;
import com.google.common.collect.Iterables;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.postgresql.util.PGobject;

public class DesktopWorkspace implements Workspace {

    /**
     * Workspace key written to the workspace column of both tables; every query here filters on
     * it.
     */
    private final String id;
    private final DataSource dataSource;
    /**
     * May be null, since workspaces produced by clone are built without one.
     */
    private final String itemId;
    private final ConnectorStore connectorStore;

    public DesktopWorkspace(String id, DataSource dataSource, ConnectorStore connectorStore, String itemId) {
        this.id = id;
        this.dataSource = dataSource;
        this.connectorStore = connectorStore;
        this.itemId = itemId;
    }

    /**
     * Upper-cases with a fixed English locale so the letters in the UUID convert the same way
     * whatever the default locale is.
     */
    private static String generateId() {
        return UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
    }

    /**
     * Wraps the result's JSON in a PGobject typed json so the driver binds it as a json value
     * rather than plain text.
     */
    private static PGobject getResultAsJson(Result result) throws SQLException {
        PGobject info = new PGobject();
        info.setType("json");
        info.setValue(JsonUtils.toJson(result));
        return info;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getItemId() {
        return itemId;
    }

    @Override
    public List<String> getResultIds() {
        // Returns ids in the order the database yields them, or an empty list when the workspace
        // has none.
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
                // A missing row raises RESULT_NOT_FOUND rather than returning null; this includes
                // an id that exists only in another workspace.
                if (!rs.next()) throw Errors.RESULT_NOT_FOUND.exception("id", id);
                Result storedResult = JsonUtils.fromJson(rs.getString("info"), Result.class);
                return runGetResultHook(storedResult, id);
            }
        } catch (SQLException e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Lets the connector named in the result post-process it after loading. A result without a
     * connector id, or one whose id the store maps to no connector, comes back unchanged.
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
     * Copies every refs row of each source dataset in this workspace to datasetId, with one
     * batched INSERT...SELECT per source. For example, sources 'a' and 'b' holding two refs and
     * one ref give datasetId three rows. The caller owns the connection and closes it.
     */
    private void inheritReferences(List<String> resultIds, String datasetId, Connection connection) throws SQLException {
        try (PreparedStatement pstmt = connection.prepareStatement(
                "INSERT INTO refs (dataset,workspace,type,name) SELECT ?,workspace,type,name " +
                        "FROM refs WHERE dataset = ? AND workspace = ?")) {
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
        // A null or empty source list skips the database entirely.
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
        // The new row holds an Empty(-1) placeholder, so getResult works on the id before
        // updateResult stores real content.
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
            try (ResultSet resultSet = check.executeQuery()) {
                if (!resultSet.next()) {
                    throw new IllegalStateException(
                            String.format("Id %s not found in workspace %s", datasetId, otherWorkspace));
                }
                insert.setString(1, datasetId);
                insert.setString(2, getId());
                insert.executeUpdate();
            }
            return datasetId;
        } catch (SQLException e) {
            throw InsightsException.propagate(e);
        }
    }

    @Override
    public String insertResult(String datasetId, Result result) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO datasets (id,workspace,info) VALUES (?,?,?)")) {
            insert.setString(1, datasetId);
            insert.setString(2, getId());
            insert.setObject(3, getResultAsJson(result));
            insert.executeUpdate();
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
        // Loading the result first makes a missing dataset fail with RESULT_NOT_FOUND and lets
        // only results that have a connector id carry references.
        Result result = getResult(datasetId);
        if (result.getConnectorId() == null) {
            throw new IllegalStateException("Cannot add reference for result that doesn't have a connector ID");
        }

        // The NOT EXISTS guard makes the insert idempotent: adding the same type and name twice
        // leaves a single row. Parameters 5 to 8 repeat parameters 1 to 4 for the subquery.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = connection.prepareStatement(
                     "INSERT INTO refs (dataset,workspace,type,name) " +
                             "SELECT ?,?,?,? WHERE NOT EXISTS (" +
                             "SELECT * FROM refs WHERE dataset=? AND workspace=? AND type=? AND name=?)")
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

        // Deleting a reference that is not present affects no rows and is not an error.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = connection.prepareStatement(
                     "DELETE FROM refs WHERE dataset=? AND workspace=? AND type=? AND name=?")) {
            ps.setString(1, datasetId);
            ps.setString(2, getId());
            ps.setString(3, reference.getType().name());
            ps.setString(4, reference.getName());
            ps.execute();
        } catch (SQLException e) {
            throw InsightsException.propagate(e);
        }
    }

    @Override
    public void deleteDatasets(List<String> datasets) {
        // Builds a fresh cleanup service on each call, bound to this workspace, its connector
        // store and its data source.
        CleanupService<DesktopWorkspace> cleanupService = new CleanupServiceDesktop(this, connectorStore, dataSource);
        cleanupService.delete(datasets);
    }

    @Override
    public void deleteReferencesFor(List<String> datasets) {
        CleanupService<DesktopWorkspace> cleanupService = new CleanupServiceDesktop(this, connectorStore, dataSource);
        cleanupService.deleteReferences(datasets);
    }

    @Override
    public Workspace clone(String targetWorkspaceName, List<String> datasetsToInclude) {
        List<String> datasets = ListUtils.newList(datasetsToInclude);
        // An empty selection means every result of this workspace. When there are none at all, no
        // SQL runs and a target workspace object is returned anyway.
        if (datasets.isEmpty()) {
            datasets.addAll(getResultIds());
        }
        if (datasets.isEmpty()) {
            return new DesktopWorkspace(targetWorkspaceName, dataSource, connectorStore, null);
        }

        // Copied datasets keep their ids and info but get progress -1 in the target workspace. The
        // refs of the same datasets are copied with the target workspace id.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement datasetStmt = connection.prepareStatement(
                     "INSERT INTO datasets (id,workspace,progress,info) SELECT id,?,-1,info " +
                             "FROM datasets WHERE workspace=? AND id = ANY(?)");
             PreparedStatement referenceStmt =
                     connection.prepareStatement("INSERT INTO refs (dataset,workspace,type,name) " +
                             "SELECT dataset,?,type,name FROM refs " +
                             "WHERE workspace=? AND dataset = ANY(?)")) {

            // One text array serves both statements, so a selection such as ['A','B'] is matched
            // by = ANY(?) in each.
            Array datasetIds = connection.createArrayOf("text", Iterables.toArray(datasets, String.class));
            datasetStmt.setString(1, targetWorkspaceName);
            datasetStmt.setString(2, id);
            datasetStmt.setArray(3, datasetIds);
            datasetStmt.execute();

            referenceStmt.setString(1, targetWorkspaceName);
            referenceStmt.setString(2, id);
            referenceStmt.setArray(3, datasetIds);
            referenceStmt.execute();

            // The returned workspace uses targetWorkspaceName as its id and has no item id.
            return new DesktopWorkspace(targetWorkspaceName, dataSource, connectorStore, null);
        } catch (SQLException e) {
            throw InsightsException.propagate(e);
        }
    }

    /**
     * Copies the refs of one dataset in this workspace to a target dataset id and workspace, which
     * may differ from the source. A source with no refs inserts nothing.
     */
    public void copyReferencesFrom(String sourceDatasetId, String targetWorkspaceName, String targetDatasetId) {

        try (Connection connection = dataSource.getConnection();
             PreparedStatement referenceStmt = connection
                     .prepareStatement("INSERT INTO refs (dataset,workspace,type,name) " +
                             "SELECT ?,?,type,name FROM refs " +
                             "WHERE workspace=? AND dataset = ?")) {

            referenceStmt.setString(1, targetDatasetId);
            referenceStmt.setString(2, targetWorkspaceName);
            referenceStmt.setString(3, id);
            referenceStmt.setString(4, sourceDatasetId);
            referenceStmt.execute();

        } catch (SQLException e) {
            throw InsightsException.propagate(e);
        }

    }

    @Override
    public ItemPackager<PostgresField, PostgresDataset> getItemPackager(InsightsPackage.PackageType packageType,
                                                                        String isLive,
                                                                        String packageConnectionData,
                                                                        String itemJson, String connectionJson,
                                                                        String datasetsJson,
                                                                        @Nullable String updateConnectionJson,
                                                                        @Nullable String updateDatasetIdsJson) {
        // Dataset queries are resolved through getResult, so the connector hook also applies to
        // packaged results.
        return new ItemPackager.Builder<PostgresField, PostgresDataset>()
                .withHostedConnectorId("desktop-connector")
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
                                              Collection<FeatureServicePublisher.FieldOverride> fieldOverrides,
                                              ExportFormat format, String errorMessage) {
        // Only the connector store comes from this workspace; the other arguments pass straight
        // through.
        return new DatasetExporter(itemName, dataset, fieldOverrides, format, errorMessage, connectorStore);
    }

    @Override
    public void delete() {
        // Re-reads the ids after cleanup, and any result still present makes delete fail instead
        // of returning normally.
        deleteDatasets(getResultIds());
        if (!getResultIds().isEmpty()) {
            throw new IllegalStateException("Workspace should not have any results");
        }
    }

}
