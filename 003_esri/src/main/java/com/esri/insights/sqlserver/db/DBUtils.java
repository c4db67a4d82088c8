/*
 * Static helpers for SQL Server connections: dropping a table without failing, detecting the
 * geodatabase system tables and their schema, judging whether the login can write, and checking
 * the server and driver versions. Some methods go through an SQLRunner with a no-op cancellation
 * service. Others work on a raw JDBC Connection, which the caller owns and closes. isReadOnly
 * depends on the private isWritableSchema to add ALTER when the current schema grants it.
 */
package com.esri.insights.sqlserver.db;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.catalog.CatalogTable;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.google.common.collect.ImmutableSet;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class DBUtils {
    /**
     * This is compared with the first dotted part of productversion, and the SQL Azure edition
     * skips the check entirely.
     */
    public static final int MINIMUM_MAJOR_RELEASE = 12;
    private static final Logger LOG = LoggerFactory.getLogger(DBUtils.class);

    private DBUtils() {

    }

    public static void safeDeleteTable(String tableName, SQLRunner sqlRunner) {
        safeDeleteTable(new CatalogTable(null, tableName), sqlRunner);
    }

    public static void safeDeleteTable(CatalogTable table, SQLRunner sqlRunner) {
        // %1$s appears twice, so the same quoted name goes into both OBJECT_ID and DROP TABLE; the
        // 'U' type limits the check to user tables, so the drop runs only when such a table
        // exists.
        final String dropTableTemplate = "IF OBJECT_ID('%1$s', 'U') IS NOT NULL DROP TABLE %1$s;";
        String dropTableQuery = String.format(dropTableTemplate, IdentifierEnquoterMSSQL.ENQUOTER.enquote(table));
        try {
            // Any failure is logged and swallowed, so a caller doing cleanup never sees an
            // exception from here.
            sqlRunner.execute(dropTableQuery, CancellationService.noop());
        } catch (Exception e) {
            //eat exception
            LOG.error(String.format("safe delete %s failed", table.getName()), e);
        }
    }

    public static boolean hasRequiredSDETables(SQLRunner runner) {
        String requiredSDETables = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN " +
                "('GDB_ITEMS', 'GDB_ITEMTYPES', 'GDB_ITEMRELATIONSHIPS', 'GDB_ITEMRELATIONSHIPTYPES')";

        // The query counts the matching rows across every schema, and only exactly 4 passes; all
        // four tables present in two schemas would give 8 and return false.
        return runner.query(
                requiredSDETables,
                rs -> {
                    rs.next();
                    return rs.getInt(1) == 4;
                },
                CancellationService.noop());
    }

    public static String schemaOfSDETables(SQLRunner runner) {
        String sdeTablesSchemaSql = "SELECT TABLE_SCHEMA FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN " +
                "('GDB_ITEMS', 'GDB_ITEMTYPES', 'GDB_ITEMRELATIONSHIPS', 'GDB_ITEMRELATIONSHIPTYPES')";

        return runner.query(
                sdeTablesSchemaSql,
                rs -> {
                    // The schema comes from whichever matching row arrives first, and the method
                    // returns an empty string when none of the tables exist.
                    if (rs.next()) {
                        return rs.getString(1);
                    }
                    return "";
                },
                CancellationService.noop());
    }

    public static boolean isReadOnly(Connection connection, boolean isSqlAuth) throws SQLException {
        // With SQL authentication the list holds the login's database permissions plus its
        // object-level permissions on each table (subentity_name '' excludes column-level
        // entries). Otherwise it comes from the database principal named by suser_name(), skipping
        // fixed roles.
        final String permSql = isSqlAuth ?
                "SELECT permission_name FROM fn_my_permissions (NULL, 'DATABASE') " +
                        "UNION SELECT P.PERMISSION_NAME " +
                        "FROM INFORMATION_SCHEMA.TABLES T " +
                        "CROSS APPLY fn_my_permissions(T.TABLE_CATALOG + '.' + T.TABLE_SCHEMA + '.' + T.TABLE_NAME, 'OBJECT') P " +
                        "WHERE P.subentity_name = '' " :
                "SELECT DISTINCT perm.permission_name AS permission_name " +
                        "FROM sys.database_principals AS princ " +
                        "LEFT OUTER JOIN sys.database_permissions AS perm ON princ.principal_id = perm.grantee_principal_id " +
                        "WHERE princ.is_fixed_role = 0 AND princ.name = suser_name()";

        // The login counts as writable only if it holds all five of these.
        final Set<String> requiredForWrite = new ImmutableSet.Builder<String>()
                .add("CREATE TABLE", "SELECT", "INSERT", "UPDATE", "ALTER")
                .build();

        try (PreparedStatement statement = connection.prepareStatement(permSql);
             ResultSet resultSet = statement.executeQuery()) {

            List<String> permissions = new ArrayList<>();
            while (resultSet.next()) {
                permissions.add(resultSet.getString(1));
            }
            // ALTER can also come from the current schema, so a user with CREATE TABLE, SELECT,
            // INSERT and UPDATE plus ALTER on their schema is judged writable.
            if (isWritableSchema(connection)) {
                permissions.add("ALTER");
            }
            // Duplicate entries don't matter, because containsAll checks membership only.
            return !permissions.containsAll(requiredForWrite);
        }
    }

    private static boolean isWritableSchema(Connection connection) {
        // A row comes back only when the caller has ALTER on its current schema, so rs.next()
        // alone gives the answer.
        final String schemaOwnershipQuery = "SELECT SCHEMA_NAME() " +
                "WHERE  HAS_PERMS_BY_NAME(SCHEMA_NAME(), 'SCHEMA', 'ALTER') = 1";
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(schemaOwnershipQuery)) {
            return rs.next();
        } catch (Exception e) {
            // Any failure here becomes a missing-permission InsightsException rather than a
            // SQLException.
            throw Errors.DATABASE_MISSING_PERMISSION.exception(e.getLocalizedMessage());
        }
    }

    public static void verifyDatabaseVersion(final Connection connection) throws SQLException {
        final String dbVersionQuery = "SELECT CAST(SERVERPROPERTY('edition') " +
                "AS NVARCHAR(50)), CAST(SERVERPROPERTY('productversion') AS NVARCHAR(50))";
        try (PreparedStatement statement = connection.prepareStatement(dbVersionQuery);
             ResultSet rs = statement.executeQuery()) {
            rs.next();
            String edition = rs.getString(1);
            // A SQL Azure edition is accepted without looking at its version.
            if ("SQL Azure".equals(edition)) return;
            String dbVersion = rs.getString(2);
            // For example, productversion "13.0.5026.0" gives major 13, which passes, while
            // "11.0.7001.0" gives 11 and throws unsupportedVersion.
            String[] versionParts = dbVersion.split("\\.");
            int major = Integer.parseInt(versionParts[0]);
            if (major < MINIMUM_MAJOR_RELEASE) {
                throw InsightsException.unsupportedVersion();
            }
        }
    }

    /**
     * Verify JDBC driver version.
     * Insights requires a minimum of 6.2 driver; an older driver only logs a warning.
     */
    public static void verifyJDBCVersion(final Connection connection) throws SQLException {
        DatabaseMetaData databaseMetaData = connection.getMetaData();
        int driverMajorVersion = databaseMetaData.getDriverMajorVersion();
        int driverMinorVersion = databaseMetaData.getDriverMinorVersion();
        // This only logs a warning, so a 6.0 or 5.x driver still proceeds; 6.2 and above, and any
        // 7.x, stay silent.
        if (driverMajorVersion < 6 || (driverMajorVersion == 6 && driverMinorVersion < 2)) {
            LOG.warn("The installed JDBC driver for SQLServer is too old. Insights requires version 6.2 and newer");
        }
    }
}
