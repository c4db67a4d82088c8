/*
 * Builds a pooled DataSource for a given JDBC driver, URL and connection properties, and returns a
 * wrapper that applies the given timeout to each connection it hands out.
 */
package com.esri.insights.jdbc.loader;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.pool.HikariPool;

import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

public final class DataSourceService {

    private DataSourceService() {

    }

    public static HikariDataSource createDataSource(Driver driver,
                                                              String jdbcUrl,
                                                              Properties properties,
                                                              int timeout) throws SQLException {
        HikariConfig config = new HikariConfig();

        // connections are obtained through the given driver, URL and properties
        config.setDataSource(new DriverDataSource(jdbcUrl, driver, properties));

        // Constructing HikariDataSource from a config starts the pool at once, so a bad URL or
        // login surfaces here. The underlying SQLException is unwrapped so callers see the
        // database's own error rather than Hikari's.
        try {
            return new HikariDataSourceWrapperWithTimeout(new HikariDataSource(config), timeout);
        } catch (HikariPool.PoolInitializationException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof SQLException) {
                throw (SQLException) cause;
            }
            throw exception;
        }
    }

}
