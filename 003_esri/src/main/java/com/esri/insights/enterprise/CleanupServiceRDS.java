/*
 * Deletes the stored entries of cleaned-up datasets and their references for one workspace,
 * working on the `datasets` and `refs` tables. Each method opens its own connection from the data
 * source and closes it with try-with-resources. Lists of result ids are bound as one SQL text
 * array and matched with `ANY(?)`, and every statement is limited to the id returned by
 * `workspace.getId()`. Any SQLException is rethrown through InsightsException.propagate.
 */
package com.esri.insights.enterprise;

import com.esri.insights.CleanupService;
import com.esri.insights.ConnectorStore;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Reference;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

public class CleanupServiceRDS extends CleanupService<RelationalDataStoreWorkspace> {

    private final DataSource dataSource;

    public CleanupServiceRDS(RelationalDataStoreWorkspace workspace, DataSource dataSource,
                             ConnectorStore connectorStore) {
        super(workspace, connectorStore);
        this.dataSource = dataSource;
    }

    @Override
    protected void deleteResultEntries(List<String> results) {
        try (Connection connection = dataSource.getConnection()) {
            // A dataset row is deleted only when no refs row still points at the same (id,
            // workspace) pair, so a dataset that is still referenced survives even though its id
            // is in the list.
            String sql = "DELETE FROM datasets WHERE id=ANY(?) AND workspace=? " +
                    "AND (id,workspace) NOT IN (SELECT dataset,workspace FROM refs)";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                // The list is copied to a String[] and bound as one text array, so a single
                // statement covers every id; an empty list binds an empty array, which matches no
                // rows.
                ps.setArray(1, connection.createArrayOf("text", Iterables.toArray(results, String.class)));
                ps.setString(2, workspace.getId());
                ps.execute();
            }
        } catch (SQLException ex) {
            throw InsightsException.propagate(ex);
        }
    }

    @Override
    protected ListMultimap<String, Reference> getReferences(List<String> results) {
        // Returns refs grouped by dataset id; a dataset with no refs gets no key in the multimap,
        // and a dataset with several refs gets one entry per row.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = connection.prepareStatement(
                     "SELECT name,type,dataset FROM refs WHERE dataset=ANY(?) AND workspace=?")) {
            ps.setArray(1, connection.createArrayOf("text", Iterables.toArray(results, String.class)));
            ps.setString(2, workspace.getId());
            try (ResultSet rs = ps.executeQuery()) {
                ListMultimap<String, Reference> multimap = ArrayListMultimap.create();
                while (rs.next()) {
                    String name = rs.getString(1);
                    String type = rs.getString(2);
                    String dataset = rs.getString(3);
                    // Reference.Type.valueOf throws IllegalArgumentException when the stored type
                    // text is not exactly an enum constant name, and that exception is not caught
                    // here.
                    multimap.put(dataset, new Reference(Reference.Type.valueOf(type), name));
                }
                return multimap;
            }
        } catch (SQLException ex) {
            throw InsightsException.propagate(ex);
        }
    }

    @Override
    protected void deleteSharedReferenceEntries(List<String> results) {
        // Removes this workspace's refs for the given datasets only where the same (name, type)
        // also appears on a row outside the set, that is, on a dataset not in the list or in
        // another workspace. Example: rows (n,T,d1,w) and (n,T,d9,w) with results [d1] in
        // workspace w; the first row is deleted because the subquery finds the d9 row.
        String sql = "DELETE FROM refs WHERE dataset=ANY(?) AND workspace=? " +
                "AND (name,type) IN (SELECT name,type FROM refs WHERE NOT dataset=ANY(?) OR workspace<>?)";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            // One array object is bound to both placeholders 1 and 3, because both refer to the
            // same list of ids.
            Array datasetIds = connection.createArrayOf("text", Iterables.toArray(results, String.class));
            ps.setArray(1, datasetIds);
            ps.setString(2, workspace.getId());
            ps.setArray(3, datasetIds);
            ps.setString(4, workspace.getId());
            ps.execute();
        } catch (SQLException ex) {
            throw InsightsException.propagate(ex);
        }
    }

    @Override
    protected void deleteReferenceEntries(String result) {
        // Deletes every ref of a single dataset in this workspace, whether or not it is shared.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement ps = connection.prepareStatement("DELETE FROM refs WHERE dataset=? AND workspace=?")) {
            ps.setString(1, result);
            ps.setString(2, workspace.getId());
            ps.execute();
        } catch (SQLException ex) {
            throw InsightsException.propagate(ex);
        }
    }

}
