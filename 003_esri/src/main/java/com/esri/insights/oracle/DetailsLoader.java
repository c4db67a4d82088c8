/*
 * Probes an Oracle connection and condenses the answers into ConnectionDetails: whether the SDE
 * catalog tables exist, the database release, the current schema, and whether the user may create
 * tables. OracleConnectorFactory's details cache calls load with a DataSourceWrapper and keeps the
 * result for ten minutes. Every SQLException is logged when it matches a known Oracle message and
 * is then rethrown as an Insights exception. A missing geodatabase for ST_GEOMETRY surfaces as
 * UnsupportedOperationException.
 */
package com.esri.insights.oracle;

import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.oracle.db.OracleRunner;
import com.google.common.cache.CacheLoader;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

public class DetailsLoader extends CacheLoader<OracleConnectorFactory.DataSourceWrapper, ConnectionDetails> {
    private final static Logger LOG = LoggerFactory.getLogger(DetailsLoader.class);

    @Override
    public ConnectionDetails load(OracleConnectorFactory.DataSourceWrapper dataSourceWrapper) {
        DataSource dataSource = dataSourceWrapper.getDataSource();
        SpatialType userSpatialType = dataSourceWrapper.getSpatialType();

        // Four of the queries run inside the resource header itself, so a failure in any of them
        // raises SQLException before the body starts. The connection and every statement and
        // result set are closed on every exit path.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement gdbStmt = connection.prepareStatement("SELECT 1 FROM all_catalog WHERE owner = 'SDE' and table_name = 'LAYERS'");
             ResultSet gdbResultSet = gdbStmt.executeQuery();
             final CallableStatement versionStmt = connection.prepareCall("{call dbms_utility.db_version (?,?)}");
             PreparedStatement ownerStmt = connection.prepareStatement("SELECT SYS_CONTEXT('USERENV','CURRENT_SCHEMA') FROM DUAL");
             ResultSet ownerResultSet = ownerStmt.executeQuery();
             PreparedStatement userQuota = connection.prepareStatement("SELECT * FROM USER_TS_QUOTAS");
             ResultSet userQuotaResultSet = userQuota.executeQuery();
             PreparedStatement userCreateTablePriv = connection.prepareStatement("SELECT * FROM USER_SYS_PRIVS WHERE PRIVILEGE = 'CREATE TABLE' OR PRIVILEGE = 'CREATE ANY TABLE'");
             ResultSet userCreateTableRS = userCreateTablePriv.executeQuery();
             PreparedStatement testSTGeometryLibrary = connection.prepareStatement("SELECT sde.st_geometry ('point (1 2)', 4326) FROM dual")
        )
        {
            versionStmt.registerOutParameter(1, Types.VARCHAR);
            versionStmt.registerOutParameter(2, Types.VARCHAR);
            // db_version fills its first out parameter with a dotted release string, and only the
            // first two numbers are used, so "19.0.0.0.0" gives Version(19, 0).
            versionStmt.execute();
            String versionText = versionStmt.getString(1);
            String[] versionParts = versionText.split("\\.");
            int release = Integer.parseInt(versionParts[0]);
            int maintenance = Integer.parseInt(versionParts[1]);
            Version version = new Version(release, maintenance);
            String ownerSchema = null;

            // ownerSchema stays null when the context query returns no row.
            if (ownerResultSet.next()) {
                ownerSchema = ownerResultSet.getNString(1);
            }
            // One row from all_catalog for SDE.LAYERS is enough to treat the database as a
            // geodatabase; the row's content is never read.
            boolean isGdb = gdbResultSet.next();

            if (userSpatialType == SpatialType.ST_GEOMETRY) {
                if (!isGdb) {
                    throw new UnsupportedOperationException("Esri Geodatabase is not configured.");
                }
                // the SDE schema exists here; a failing library test throws and is handled below
                testSTGeometryLibrary.execute();
            }
            // Only the presence of rows matters here. Creating tables counts as allowed when the
            // user has at least one tablespace quota row and at least one of the two create-table
            // privileges; if either is missing the result is false.
            boolean hasUserQuota = userQuotaResultSet.next();
            boolean canCreateTable = userCreateTableRS.next();
            boolean canCreateTables = hasUserQuota && canCreateTable;
            return new ConnectionDetails(isGdb, version, ownerSchema, canCreateTables);
        } catch (SQLException e) {
            // These checks only add debug logging, and every SQLException, matched or not, ends in
            // the same conversion below. The two TNS codes are looked for in the cause's message,
            // not in the exception's own message.
            if (e.getMessage().contains("ORA-01017")) {
                LOG.debug("invalid username/password; logon denied");
            } else if (e.getMessage().contains("Error loading external library")) {
                LOG.debug("Unable to load the ST_GEOMETRY library");
            } else if (e.getCause() != null && e.getCause().getMessage().contains("ORA-12514")) {
                LOG.debug("TNS:listener does not currently know of service requested in connect descriptor");
            } else if (e.getCause() != null && e.getCause().getMessage().contains("ORA-12154")) {
                LOG.debug("TNS:could not resolve the connect identifier specified");
            }

            // The conversion also receives whether the pool was built from a TNS alias.
            throw OracleRunner.toInsightsException(e, dataSourceWrapper.isTNSAlias());
        }
    }
}
