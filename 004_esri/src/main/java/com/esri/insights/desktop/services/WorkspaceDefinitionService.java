/*
 * Stores workspace rows in the hosted data store's "workspaces" table, keyed by service name and
 * holding a service item id and a JSON info column. Item ids are written in hyphenated UUID form
 * and returned without hyphens, using the two static converters. Each method opens and closes its
 * own connection and statement, and SQL failures are wrapped by InsightsException.propagate.
 */
package com.esri.insights.desktop.services;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.json.JsonUtils;
import com.esri.insights.desktop.WorkspaceServiceDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.UUID;

import javax.sql.DataSource;

import org.postgresql.util.PGobject;

public class WorkspaceDefinitionService {

    /**
     * Splits 32 hex digits at 16 into the high and low halves, e.g.
     * "00000000000000010000000000000002" gives "00000000-0000-0001-0000-000000000002"; fewer than
     * 16 characters or non-hex input throws.
     */
    public static String uuidWithHyphens(String uuidWithoutHyphens) {
        return new UUID(Long.parseUnsignedLong(uuidWithoutHyphens.substring(0, 16), 16),
                        Long.parseUnsignedLong(uuidWithoutHyphens.substring(16), 16)).toString();
    }

    /**
     * Reverses uuidWithHyphens and lowercases the result, so mixed-case input maps to one form.
     */
    public static String toUUIDWithoutHyphens(String uuidWithHyphens) {
        return uuidWithHyphens.replace("-", "").toLowerCase(Locale.ENGLISH);
    }

    public DataSource getDatasource() {
        return HostedDataStore.INSTANCE.getDataSource();
    }

    public void createWorkspace(String serviceName, String serviceItemId) {
        String sql = "INSERT INTO workspaces (name,serviceItemId) VALUES (?,?)";
        try (Connection tenantDatabaseConnection = HostedDataStore.INSTANCE.getDataSource().getConnection();
             PreparedStatement preparedStatement = tenantDatabaseConnection.prepareStatement(sql);) {
            preparedStatement.setString(1, serviceName);
            // The item id is stored in hyphenated form, which getWorkspaceDefinition strips again
            // on read.
            preparedStatement.setString(2, uuidWithHyphens(serviceItemId));
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            throw InsightsException.propagate(e);
        }
    }

    public void updateWorkspace(String itemId, String text) {
        String sql = "UPDATE workspaces SET info=? WHERE serviceItemId=?";
        try (Connection tenantDatabaseConnection = HostedDataStore.INSTANCE.getDataSource().getConnection();
             PreparedStatement preparedStatement = tenantDatabaseConnection.prepareStatement(sql);) {
            PGobject info = new PGobject();
            // Typed as PostgreSQL json so the driver binds it as a json value rather than as plain
            // text.
            info.setType("json");
            info.setValue(JsonUtils.toJson(text));
            preparedStatement.setObject(1, info);
            preparedStatement.setString(2, itemId);
            // A call that matches no row changes nothing and raises no error.
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            throw InsightsException.propagate(e);
        }
    }

    public WorkspaceServiceDefinition getWorkspaceDefinition(String serviceName) {
        final String sql = "SELECT id,serviceItemId,info FROM workspaces WHERE name=?";
        try (Connection tenantDatabaseConnection = HostedDataStore.INSTANCE.getDataSource().getConnection();
             PreparedStatement preparedStatement = tenantDatabaseConnection.prepareStatement(sql)) {
            preparedStatement.setString(1, serviceName);
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                // Only the first matching row is read; no match raises WORKSPACE_NOT_EXISTS.
                if (resultSet.next()) {
                    final String workspaceUUID = resultSet.getString(1);
                    final String serviceItemId = toUUIDWithoutHyphens(resultSet.getString(2));
                    final String json = resultSet.getString(3);
                    return new WorkspaceServiceDefinition(workspaceUUID, serviceItemId, serviceName, json);
                } else {
                    throw Errors.WORKSPACE_NOT_EXISTS.exception();
                }
            }
        } catch (Exception e) {
            throw InsightsException.propagate(e);
        }
    }

    public void delete(String workspaceId) {
        String sql = "DELETE FROM workspaces WHERE id=?";
        try (Connection tenantDatabaseConnection = HostedDataStore.INSTANCE.getDataSource().getConnection();
             PreparedStatement preparedStatement = tenantDatabaseConnection.prepareStatement(sql);) {
            // The id must parse as a decimal int; a NumberFormatException is not caught by the
            // SQLException handler.
            preparedStatement.setInt(1, Integer.parseInt(workspaceId));
            preparedStatement.execute();
        } catch (SQLException e) {
            throw InsightsException.propagate(e);
        }
    }
}
