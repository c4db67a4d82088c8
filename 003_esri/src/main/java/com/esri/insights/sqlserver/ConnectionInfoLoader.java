/*
 * Probes a data source for each cache entry: it opens a connection, checks the JDBC driver and
 * database versions, and records whether the connection is read-only, turning SQL errors into the
 * runner's exception type.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.sqlserver.db.DBUtils;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.google.common.cache.CacheLoader;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class ConnectionInfoLoader extends CacheLoader<DataSource, SqlServerConnectorFactory.ConnectionInfo> {
    @Override
    public SqlServerConnectorFactory.ConnectionInfo load(DataSource dataSource) {
        try (Connection connection = dataSource.getConnection()) {
            DBUtils.verifyJDBCVersion(connection);
            DBUtils.verifyDatabaseVersion(connection);

            // The second argument is true only when the source is a Tomcat JDBC pool.
            boolean readOnly = DBUtils.isReadOnly(connection, dataSource instanceof org.apache.tomcat.jdbc.pool.DataSource);
            return new SqlServerConnectorFactory.ConnectionInfo(readOnly);
        } catch (SQLException e) {
            throw SQLServerSQLRunner.toInsightsException(e);
        }
    }
}
