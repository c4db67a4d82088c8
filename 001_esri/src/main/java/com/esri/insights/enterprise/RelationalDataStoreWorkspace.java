/*
 * Stores a workspace's results as rows of a PostgreSQL `datasets` table, keyed by id and workspace
 * name, with each result's info saved as JSON. It also tracks each result's references in a `refs`
 * table that uses the same keys. Methods that touch the database take their own connection from
 * the `DataSource`, run parameterized SQL limited to this workspace's name, and rethrow any
 * `SQLException` unchecked via `Throwables.propagate`. A result that is read back passes through
 * the connector named by its connector id, when the `ConnectorStore` creates one. Deletion goes to
 * a `CleanupServiceRDS` built for each call, and `clone` copies chosen rows and their references
 * under another workspace name.
 */
package com.esri.insights.enterprise;

import com.esri.insights.CleanupService;
import com.esri.insights.ConnectorStore;
import com.esri.insights.ItemPackager;
import com.esri.insights.Workspace;
import com.esri.insights.api.Connector;
import com.esri.insights.api.Empty;
import com.esri.insights.api.Errors;
import com.esri.insights.api.Reference;
import com.esri.insights.api.Result;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.api.utils.ListUtils;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

import java.nio.ByteBuffer;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.postgresql.util.PGobject;

public class RelationalDataStoreWorkspace implements Workspace {

    /**
     * Size of the buffer that holds a UUID's two 64-bit halves, 8 bytes each.
     */
    private static final int RANDOM_ID_BYTE_LENGTH = 16;

    /**
     * Goes into the workspace column of every query and is returned by `getId`, so rows of
     * different workspaces sharing these tables stay apart.
     */
    private final String name;
    private final DataSource dataSource;
    /**
     * Returned as-is by `getItemId`; workspaces made by `clone` get null here.
     */
    private final String itemId;
    private final ConnectorStore connectorStore;

    public RelationalDataStoreWorkspace(String name, DataSource dataSource, String itemId, ConnectorStore connectorStore) {
        this.name = name;
        this.dataSource = dataSource;
        this.itemId = itemId;
        this.connectorStore = connectorStore;
    }

    /**
     * Base64-encodes the 16 UUID bytes, then strips padding and the URL-safe `-` and `_`
     * characters. Sixteen bytes encode to 24 characters ending in `==`, so removing the padding
     * leaves 22, and each `-` or `_` in the data shortens the id further; the length therefore
     * varies, at most 22.
     */
    private static String generateId() {
        final UUID uuid = UUID.randomUUID();
        final ByteBuffer bb = ByteBuffer.wrap(new byte[RANDOM_ID_BYTE_LENGTH]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return Base64.getUrlEncoder().encodeToString(bb.array()).replaceAll("[-_=]", "");
    }

    /**
     * Typing the `PGobject` as `json` makes the PostgreSQL driver bind the serialized result as a
     * json value rather than as a plain text parameter.
     */
    private static PGobject getResultAsJson(Result result) throws SQLException {
        final PGobject info = new PGobject();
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
        try (final Connection connection = dataSource.getConnection();
             final PreparedStatement ps = connection.prepareStatement("SELECT id FROM datasets WHERE workspace=?")) {
            ps.setString(1, getId());
            try (ResultSet rs = ps.executeQuery()) {
                final List<String> datasets = new LinkedList<>();
                while (rs.next()) {
                    datasets.add(rs.getString("id"));
                }
                return datasets;
            }
        } catch (SQLException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public Result getResult(String id) {
        try (final Connection connection = dataSource.getConnection();
             final PreparedStatement ps = connection.prepareStatement("SELECT info FROM datasets WHERE id=? AND workspace=?")) {
            ps.setString(1, id);
            ps.setString(2, getId());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    final Result result = JsonUtils.fromJson(rs.getString("info"), Result.class);
                    return runGetResultHook(result, id);
                } else {
                    throw Errors.RESULT_NOT_FOUND.exception("id", id);
                }
            }
        } catch (SQLException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Lets the connector named by the result replace it after a read. With no connector id, or
     * when the store returns null for that id, the stored result comes back unchanged.
     */
    private Result runGetResultHook(Result result, String id) {
        if (result.getConnectorId() != null) {
            final Connector connector = connectorStore.create(result.getConnectorId());
            if (connector != null) {
                return connector.afterGetResultFromWorkspace(result, id);
            }
        }
        return result;
    }

    /**
     * For each source result, copies its `refs` rows in this workspace onto the new dataset id,
     * batched and run once on the caller's connection. For example, source A with two refs and
     * source B with one ref give the new dataset three inserted rows.
     */
    private void inheritReferences(List<String> resultIds, String datasetId, Connection connection) throws SQLException {
        try (PreparedStatement pstmt = connection.prepareStatement("INSERT INTO refs (dataset,workspace,type,name) SELECT ?,workspace,type,name FROM refs WHERE dataset = ? AND workspace = ?")) {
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
    public String newResult(List<String> sourceIds) {
        final String datasetId = generateId();
        try (final Connection connection = dataSource.getConnection();
             final PreparedStatement ps = connection.prepareStatement("INSERT INTO datasets (id,workspace,info) VALUES (?,?,?)")) {
            ps.setString(1, datasetId);
            ps.setString(2, getId());
            ps.setObject(3, getResultAsJson(new Empty(-1)));
            ps.executeUpdate();
            if (!ListUtils.isEmpty(sourceIds)) {
                inheritReferences(sourceIds, datasetId, connection);
            }
            return datasetId;
        } catch (SQLException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public String newResult(String datasetId, String otherWorkspace) {
        try (final Connection connection = dataSource.getConnection();
             final PreparedStatement insert = connection.prepareStatement("INSERT INTO datasets (id,workspace,info) VALUES (?,?,'{}')")) {
            try (PreparedStatement check = connection.prepareStatement("SELECT * FROM datasets WHERE id=? AND workspace=?")) {
                check.setString(1, datasetId);
                check.setString(2, otherWorkspace);
                try (ResultSet resultSet = check.executeQuery()) {
                    if (resultSet.next()) {
                        insert.setString(1, datasetId);
                        insert.setString(2, getId());
                        insert.executeUpdate();
                    } else {
                        throw new IllegalStateException(String.format("Id %s not found in workspace %s", datasetId, otherWorkspace));
                    }
                }
            }
        } catch (SQLException e) {
            throw Throwables.propagate(e);
        }
        return datasetId;
    }

    @Override
    public String insertResult(String datasetId, Result result) {
        try (final Connection connection = dataSource.getConnection();
             final PreparedStatement ps = connection.prepareStatement("INSERT INTO datasets (id,workspace,info) VALUES (?,?,?)")) {
            ps.setString(1, datasetId);
            ps.setString(2, getId());
            ps.setObject(3, getResultAsJson(result));
            ps.executeUpdate();
            return datasetId;
        } catch (SQLException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public void updateResult(String id, Result result) {
        try (final Connection connection = dataSource.getConnection();
             final PreparedStatement ps = connection.prepareStatement("UPDATE datasets SET info=? WHERE id=? AND workspace=?")) {
            ps.setObject(1, getResultAsJson(result));
            ps.setString(2, id);
            ps.setString(3, getId());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public void addReference(String datasetId, Reference reference) {
        // `getResult` both enforces existence (`RESULT_NOT_FOUND`) and supplies the connector id
        // this method requires.
        Result result = getResult(datasetId);
        if (result.getConnectorId() == null) {
            throw new IllegalStateException("Cannot add reference for result that doesn't have a connector ID");
        }
        // The `NOT EXISTS` guard makes this idempotent: adding the same type and name twice leaves
        // one row. Parameters 5–8 repeat 1–4 for the subquery, and the type is stored as its enum
        // name.
        try (final Connection connection = dataSource.getConnection();
             final PreparedStatement ps = connection.prepareStatement("INSERT INTO refs (dataset,workspace,type,name) SELECT ?,?,?,? WHERE NOT EXISTS (SELECT * FROM refs WHERE dataset=? AND workspace=? AND type=? AND name=?)")) {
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
            throw Throwables.propagate(e);
        }
    }

    @Override
    public void removeReference(String datasetId, Reference reference) {
        // Same preconditions as `addReference`. Deleting a reference that isn't stored matches no
        // rows and succeeds silently.
        Result result = getResult(datasetId);
        if (result.getConnectorId() == null) {
            throw new IllegalStateException("Cannot remove reference for result that doesn't have a connector ID");
        }
        try (final Connection connection = dataSource.getConnection();
             final PreparedStatement ps = connection.prepareStatement("DELETE FROM refs WHERE dataset=? AND workspace=? AND type=? AND name=?")) {
            ps.setString(1, datasetId);
            ps.setString(2, getId());
            ps.setString(3, reference.getType().name());
            ps.setString(4, reference.getName());
            ps.execute();
        } catch (SQLException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    public void deleteDatasets(List<String> datasets) {
        // A new cleanup service is built on each call, with this workspace, the data source and
        // the connector store.
        CleanupService<RelationalDataStoreWorkspace> cleanupService = new CleanupServiceRDS(this, dataSource, connectorStore);
        cleanupService.delete(datasets);
    }

    @Override
    public void deleteReferencesFor(List<String> datasets) {
        CleanupService<RelationalDataStoreWorkspace> cleanupService = new CleanupServiceRDS(this, dataSource, connectorStore);
        cleanupService.deleteReferences(datasets);
    }

    @Override
    public ItemPackager getItemPackager() {
        return new ItemPackager(connectorStore);
    }


    @Override
    public Workspace clone(String targetWorkspaceName, List<String> datasetsToInclude) {
        final List<String> datasets = ListUtils.newList(datasetsToInclude);
        if (datasets.isEmpty()) {
            datasets.addAll(getResultIds());
        }
        if (datasets.isEmpty()) {
            return new RelationalDataStoreWorkspace(targetWorkspaceName, dataSource, null, connectorStore);
        }
        try (final Connection connection = dataSource.getConnection();
             final PreparedStatement datasetStmt = connection.prepareStatement("INSERT INTO datasets (id,workspace,progress,info) SELECT id,?,-1,info FROM datasets WHERE workspace=? AND id = ANY(?)");
             final PreparedStatement referenceStmt = connection.prepareStatement("INSERT INTO refs (dataset,workspace,type,name) SELECT dataset,?,type,name FROM refs WHERE workspace=? AND dataset = ANY(?)")) {
            // One text array serves both `ANY(?)` filters, so datasets and references are selected
            // from the same id set.
            final Array datasetIds = connection.createArrayOf("text", Iterables.toArray(datasets, String.class));
            datasetStmt.setString(1, targetWorkspaceName);
            // `name` is the source workspace, the same value `getId` returns.
            datasetStmt.setString(2, name);
            datasetStmt.setArray(3, datasetIds);
            datasetStmt.execute();
            referenceStmt.setString(1, targetWorkspaceName);
            referenceStmt.setString(2, name);
            referenceStmt.setArray(3, datasetIds);
            referenceStmt.execute();
            return new RelationalDataStoreWorkspace(targetWorkspaceName, dataSource, null, connectorStore);
        } catch (SQLException e) {
            throw Throwables.propagate(e);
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
