/*
 * Sits in front of another DataSource, such as the Hikari pool built by DataSourceService, and
 * wraps each connection obtained from it in ConnectionWrapperWithTimeout with a fixed timeout
 * value.
 */
package com.esri.insights.jdbc.loader;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Although this class extends HikariDataSource, both getConnection overrides take connections only
 * from innerDataSource, not from the inherited pool.
 */
public class HikariDataSourceWrapperWithTimeout extends HikariDataSource implements DataSource {

    private final DataSource innerDataSource;
    private final int timeout;

    public HikariDataSourceWrapperWithTimeout(DataSource ds, int timeout) {
        this.innerDataSource = ds;
        this.timeout = timeout;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return new ConnectionWrapperWithTimeout(innerDataSource.getConnection(), timeout);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return new ConnectionWrapperWithTimeout(innerDataSource.getConnection(username, password), timeout);
    }

    @Override
    public void close() {
        // Closing the wrapper closes the pool that its connections come from.
        if (innerDataSource instanceof HikariDataSource) {
            ((HikariDataSource) innerDataSource).close();
        }
    }
}
