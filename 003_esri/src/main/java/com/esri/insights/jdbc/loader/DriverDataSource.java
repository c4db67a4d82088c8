/*
 * Adapts one JDBC Driver to the DataSource interface, so connections can be opened from a driver
 * that DriverManager does not know. Each getConnection call goes straight to driver.connect with
 * the stored URL and properties, and nothing is pooled or kept between calls. Setting a log writer
 * and unwrapping are not supported.
 */
package com.esri.insights.jdbc.loader;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Opens connections straight from the given driver, which may come from its own class loader and
 * so is not registered with DriverManager.
 */
public class DriverDataSource implements DataSource {

    private final String jdbcUrl;
    private final Driver driver;
    /**
     * Base properties for every connection; the per-call credentials go into a fresh copy, so this
     * object is not changed by them.
     */
    private final Properties properties;
    private int loginTimeout;

    public DriverDataSource(String jdbcUrl, Driver driver, Properties properties) {
        this.jdbcUrl = jdbcUrl;
        this.driver = driver;
        this.properties = properties;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Under JDBC, connect returns null when the driver does not accept the URL, and that null
        // is returned as is.
        return driver.connect(jdbcUrl, properties);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // The given credentials replace those of the connection properties for this connection only.
        Properties withCredentials = new Properties();
        withCredentials.putAll(properties);
        // put overrides any user or password copied from the base properties; a null username or
        // password throws NullPointerException, because Properties is a Hashtable and rejects null
        // values.
        withCredentials.put("user", username);
        withCredentials.put("password", password);
        return driver.connect(jdbcUrl, withCredentials);
    }

    @Override
    public PrintWriter getLogWriter() {
        return null;
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public void setLoginTimeout(int seconds) {
        loginTimeout = seconds;
    }

    @Override
    public int getLoginTimeout() {
        return loginTimeout;
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return driver.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new SQLException("not a wrapper for " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return false;
    }
}
