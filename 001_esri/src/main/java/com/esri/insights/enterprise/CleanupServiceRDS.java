/*
 * Removes result datasets and their reference rows from one workspace's relational store, as the
 * RDS-backed hooks of the shared cleanup service. Each method borrows a connection from the data
 * source and runs one parameterized statement scoped to workspace.getId(). It closes the
 * connection before returning and keeps no state between calls. Dataset ids are sent as one SQL
 * text array matched with ANY, so a list of any length binds as a single parameter. Every
 * SQLException is rethrown unchecked through Throwables.propagate.
 */
package com.esri.insights.enterprise;

import com.esri.insights.CleanupService;
import com.esri.insights.ConnectorStore;
import com.esri.insights.api.Reference;
import com.google.common.base.Throwables;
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

    public CleanupServiceRDS(RelationalDataStoreWorkspace workspace, DataSource dataSource, ConnectorStore connectorStore) {
        super(workspace, connectorStore);
        this.dataSource = dataSource;
    }


    @Override
    protected void deleteResultEntries(List<String> results) {
        try (Connection connection = dataSource.getConnection()) {
            // A dataset row is deleted only when no refs row still names the same id and
            // workspace, so datasets whose references were not removed first stay in place; an
            // empty list matches no row and deletes nothing.
            String query = "DELETE FROM datasets WHERE id=ANY(?) AND workspace=? AND (id,workspace) NOT IN (SELECT dataset,workspace FROM refs)";
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setArray(1, connection.createArrayOf("text", Iterables.toArray(results, String.class)));
                ps.setString(2, workspace.getId());
                ps.execute();
            }
        } catch (SQLException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    protected ListMultimap<String, Reference> getReferences(List<String> results) {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement ps = connection.prepareStatement("SELECT name,type,dataset FROM refs WHERE dataset=ANY(?) AND workspace=?")) {
                ps.setArray(1, connection.createArrayOf("text", Iterables.toArray(results, String.class)));
                ps.setString(2, workspace.getId());
                try (ResultSet rs = ps.executeQuery()) {
                    // Keys are dataset ids and each key keeps every reference row found for it.
                    // Datasets with no refs row get no key. A type string that is not a
                    // Reference.Type constant name makes valueOf throw IllegalArgumentException.
                    ListMultimap<String, Reference> references = ArrayListMultimap.create();
                    while (rs.next()) {
                        String name = rs.getString(1);
                        String type = rs.getString(2);
                        String dataset = rs.getString(3);
                        references.put(dataset, new Reference(Reference.Type.valueOf(type), name));
                    }
                    return references;
                }
            }
        } catch (SQLException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    protected void deleteSharedReferenceEntries(List<String> results) {
        // Deletes this workspace's refs rows for the given datasets only when the same name and
        // type also appear on a row for another dataset or in another workspace.
        String sharedReferenceQuery = "DELETE FROM refs WHERE dataset=ANY(?) AND workspace=? AND (name,type) IN (SELECT name,type FROM refs WHERE NOT dataset=ANY(?) OR workspace<>?)";
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement ps = connection.prepareStatement(sharedReferenceQuery)) {
                // One array object is bound to both the outer filter and the subquery, so both see
                // the same id list.
                Array datasetIds = connection.createArrayOf("text", Iterables.toArray(results, String.class));
                ps.setArray(1, datasetIds);
                ps.setString(2, workspace.getId());
                ps.setArray(3, datasetIds);
                ps.setString(4, workspace.getId());
                ps.execute();
            }
        } catch (SQLException e) {
            throw Throwables.propagate(e);
        }
    }

    @Override
    protected void deleteReferenceEntries(String result) {
        try (Connection connection = dataSource.getConnection()) {
            // Clears every reference of a single dataset in this workspace, whether or not another
            // dataset shares it.
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM refs WHERE dataset=? AND workspace=?")) {
                ps.setString(1, result);
                ps.setString(2, workspace.getId());
                ps.execute();
            }
        } catch (SQLException e) {
            throw Throwables.propagate(e);
        }
    }
}
