package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.sql.DataSource;

import org.apache.tomcat.jdbc.pool.Validator;

/**
 * A {@link DataSource} for connecting to a Server configured relational data store hosted datastore. Supports transparent
 * failover to a PRIMARY hosted datastore.
 */
public class RelationalDataStoreDataSource implements DataSource {

  private static final Logger LOG = LoggerFactory.getLogger(RelationalDataStoreDataSource.class);
  private final User user;
  private org.apache.tomcat.jdbc.pool.DataSource primaryDataSource;
  /**
   * Cleared whenever a connection fails validation; a failover attempt sets it, so the pool is
   * rebuilt at most once until validation fails again.
   */
  private boolean lastConnectionValidated;

  RelationalDataStoreDataSource(User user) {
    this.user = user;
    this.primaryDataSource = createDataSource(user);
  }

  private org.apache.tomcat.jdbc.pool.DataSource createDataSource(User user) {
    RDSDataSourceService rdsDataSourceService = new RDSDataSourceService(SiteManager.getInstance());
    org.apache.tomcat.jdbc.pool.DataSource dataSource;
    if (user == User.INSIGHTS) {
      dataSource = rdsDataSourceService.getInsightsManagedDataSource();
    } else if (user == User.SDS) {
      dataSource = rdsDataSourceService.getSdsManagedDataSource();
    } else {
      throw new IllegalArgumentException("Invalid user: " + user);
    }

    // Connections to a server in recovery fail validation, which arms the next failover attempt.
    dataSource.getPoolProperties().setValidator(new ConnectionValidator());
    dataSource.getPoolProperties().setLogValidationErrors(true);
    return dataSource;
  }

  /**
   * Rebuilds the pool from the current site configuration. If the PRIMARY URL is unchanged, or a
   * failover was already tried, the original exception is rethrown. Synchronized so that
   * concurrent failing callers replace the pool only once.
   */
  private synchronized void tryFailOverDataSource(SQLException originalException)
      throws SQLException {
    if (!lastConnectionValidated) {
      lastConnectionValidated = true;
      org.apache.tomcat.jdbc.pool.DataSource newPrimaryDataSource = createDataSource(user);
      if (primaryDataSource.getUrl().equals(newPrimaryDataSource.getUrl())) {
        // there are no alternate PRIMARY data stores, we cannot fail over
        throw originalException;
      } else {
        primaryDataSource = newPrimaryDataSource;
      }
    } else {
      // a failover was already tried and no connection has failed validation since
      throw originalException;
    }
  }

  @Override
  public Connection getConnection() throws SQLException {
    try {
      return primaryDataSource.getConnection();
    } catch (SQLException e) {
      tryFailOverDataSource(e);
      // Retries against the data source, which may have been replaced.
      return getConnection();
    }
  }

  @Override
  public Connection getConnection(String username, String password) throws SQLException {
    try {
      return primaryDataSource.getConnection(username, password);
    } catch (SQLException e) {
      tryFailOverDataSource(e);
      return getConnection(username, password);
    }
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return primaryDataSource.unwrap(iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return primaryDataSource.isWrapperFor(iface);
  }

  @Override
  public PrintWriter getLogWriter() throws SQLException {
    return primaryDataSource.getLogWriter();
  }

  @Override
  public void setLogWriter(PrintWriter out) throws SQLException {
    primaryDataSource.setLogWriter(out);
  }

  @Override
  public int getLoginTimeout() throws SQLException {
    return primaryDataSource.getLoginTimeout();
  }

  @Override
  public void setLoginTimeout(int seconds) throws SQLException {
    primaryDataSource.setLoginTimeout(seconds);
  }

  @Override
  public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return primaryDataSource.getParentLogger();
  }

  enum User {
    INSIGHTS,
    SDS
  }

  private class ConnectionValidator implements Validator {

    @Override
    public boolean validate(Connection connection, int validateAction) {
      // Any invalid connection lets the next connection failure try a failover.
      boolean valid = validate(connection);
      if (!valid) {
        lastConnectionValidated = false;
      }
      return valid;
    }

    // a connection is valid only if the server is not a standby in recovery
    private boolean validate(Connection connection) {
      // pg_is_in_recovery is true on a PostgreSQL standby, so such a connection counts as invalid.
      try (PreparedStatement pstmt = connection.prepareStatement("SELECT pg_is_in_recovery()");
           ResultSet resultSet = pstmt.executeQuery()) {
        if (resultSet.next()) {
          boolean isInRecovery = resultSet.getBoolean(1);
          return !isInRecovery;
        }
        // An empty result or a failed query also counts as invalid.
        return false;
      } catch (SQLException e) {
        LOG.info("Failed to execute validation query", e);
        return false;
      }
    }
  }
}
