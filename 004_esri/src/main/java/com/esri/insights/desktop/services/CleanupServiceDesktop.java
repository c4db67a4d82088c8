/*
 * Performs the desktop workspace's dataset cleanup against the relational refs and datasets
 * tables, scoping every statement to the current workspace id. Each method takes a list of dataset
 * ids, or a single id, and binds a list as a text array matched with =ANY(?). It runs one
 * statement on its own pooled connection and wraps SQLExceptions with InsightsException.propagate.
 * The refs table records which named, typed references point at which datasets, and a datasets row
 * is removed only when no refs row still points at it.
 */
package com.esri.insights.desktop.services;

import com.esri.insights.CleanupService;
import com.esri.insights.ConnectorStore;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Reference;
import com.esri.insights.desktop.DesktopWorkspace;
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

public class CleanupServiceDesktop extends CleanupService<DesktopWorkspace> {
  private DataSource dataSource;

  public CleanupServiceDesktop(DesktopWorkspace workspace, ConnectorStore connectorStore, DataSource dataSource) {
    super(workspace, connectorStore);
    this.dataSource = dataSource;
  }

  @Override
  protected void deleteResultEntries(List<String> results) {
    try (Connection connection = dataSource.getConnection()) {
      // The NOT IN subquery keeps any dataset that still has a refs row, so its references must be
      // removed first for it to go; an empty list matches nothing and deletes nothing.
      String sql = "DELETE FROM datasets WHERE id=ANY(?) AND workspace=? AND (id,workspace) NOT IN (SELECT dataset,workspace FROM refs)";

      try (PreparedStatement ps = connection.prepareStatement(sql)) {
        ps.setArray(1, connection.createArrayOf("text", Iterables.toArray(results, String.class)));
        ps.setString(2, workspace.getId());
        ps.execute();
      }
    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
  }

  @Override
  protected ListMultimap<String, Reference> getReferences(List<String> results) {
    try (
        Connection connection = dataSource.getConnection();
        PreparedStatement ps = connection.prepareStatement("SELECT name,type,dataset FROM refs WHERE dataset=ANY(?) AND workspace=?")
    ) {
      ps.setArray(1, connection.createArrayOf("text", Iterables.toArray(results, String.class)));
      ps.setString(2, workspace.getId());

      try (ResultSet rs = ps.executeQuery()) {
        ListMultimap<String, Reference> multimap = ArrayListMultimap.create();
        while (rs.next()) {
          String name = rs.getString(1);
          String type = rs.getString(2);
          String dataset = rs.getString(3);
          // Rows are grouped by dataset id, one entry per refs row; a type string that is not a
          // Reference.Type constant makes valueOf throw IllegalArgumentException.
          multimap.put(dataset, new Reference(Reference.Type.valueOf(type), name));
        }
        return multimap;
      }
    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
  }

  @Override
  protected void deleteSharedReferenceEntries(List<String> results) {
    // Deletes this workspace's refs rows for the listed datasets whose (name, type) also appears
    // on an unlisted dataset or in another workspace. Example: if reference (r, T) points at d1
    // and d2, cleaning [d1] deletes its d1 row, while a reference held only by d1 stays.
    String sql = "DELETE FROM refs WHERE dataset=ANY(?) AND workspace=? AND (name,type) IN (SELECT name,type FROM refs WHERE NOT dataset=ANY(?) OR workspace<>?)";
    try (Connection connection = dataSource.getConnection();
         PreparedStatement ps = connection.prepareStatement(sql)) {

      // The same array is bound to both placeholders because the list is both the target set and
      // the set excluded in the subquery.
      final Array datasetIds = connection.createArrayOf("text", Iterables.toArray(results, String.class));
      ps.setArray(1, datasetIds);
      ps.setString(2, workspace.getId());
      ps.setArray(3, datasetIds);
      ps.setString(4, workspace.getId());

      ps.execute();
    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
  }

  @Override
  protected void deleteReferenceEntries(String result) {
    try (Connection connection = dataSource.getConnection();
         PreparedStatement ps = connection.prepareStatement("DELETE FROM refs WHERE dataset=? AND workspace=?")) {

      ps.setString(1, result);
      ps.setString(2, workspace.getId());
      ps.execute();
    } catch (SQLException e) {
      throw InsightsException.propagate(e);
    }
  }
}
