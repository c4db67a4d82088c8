/*
 * Builds SQL Server connectors from settings maps. Windows authentication gets a new
 * integrated-security data source on each call. Any other settings map is a key into a
 * process-wide cache of pooled data sources, so equal settings share one pool. A second cache
 * holds each data source's read-only status for ten minutes after loading, and that status picks
 * ReadOnlyConnector or ReadWriteConnector.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.RelationalDatabaseConnectorFactory;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.jdbc.JDBCSettings;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class SqlServerConnectorFactory implements RelationalDatabaseConnectorFactory {

  public static final String ID = "esri.sqlserver";

  private static final Logger LOG = LoggerFactory.getLogger(SqlServerConnectorFactory.class);

  /**
   * No expiry or size bound is set, so an entry stays for the class's lifetime, and maps with
   * equal entries share one DataSource.
   */
  private static final LoadingCache<Map<String, String>, DataSource> dataSourceCache = CacheBuilder.newBuilder().build(new PooledDatasourceLoader());

  /**
   * Entries expire ten minutes after being written, so a change in a data source's read-only
   * status can take up to that long to show.
   */
  private static final LoadingCache<DataSource, ConnectionInfo> connectionInfoCache = CacheBuilder.newBuilder().expireAfterWrite(10,
      TimeUnit.MINUTES).build(new ConnectionInfoLoader());

  @Override
  public SqlServerConnectorUserManaged create(String connectorId, Map<String, String> settings, ServiceBundle services) {
    DataSource dataSource = null;
    try {
      // Only the exact value windows selects integrated security; a missing or different
      // authenticationType goes through the pooled cache.
      dataSource = "windows".equals(settings.get("authenticationType")) ? new SqlServerIntegratedSecurityDataSource(settings) : dataSourceCache.get(settings);

      ConnectionInfo connectionInfo = connectionInfoCache.get(dataSource);

      if (connectionInfo.isReadOnly()) {
        return new ReadOnlyConnector(connectorId, dataSource, services);
      }
      return new ReadWriteConnector(connectorId, dataSource, services);
    } catch (ExecutionException e) {
      throw InsightsException.unknown(e);
    } catch (UncheckedExecutionException e) {
      Throwable rootCause = ExceptionUtils.getRootCause(e);

      if (rootCause instanceof SQLException) {
        throw SQLServerSQLRunner.toInsightsException((SQLException) rootCause);
      }
      throw InsightsException.propagate(rootCause);
    }
  }

  protected DataSource getDataSourceCache(Map<String, String> settings) throws ExecutionException {
    return  dataSourceCache.get(settings);
  }

  @Override
  public String getFactoryId() {
    return ID;
  }

  @Override
  public boolean validate() {
    try {
      // Loading without initialization checks only that the driver and bulk-copy classes are on
      // the classpath; if either is missing the error is logged and false is returned.
      Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver", false, getClass().getClassLoader());
      Class.forName("com.microsoft.sqlserver.jdbc.ISQLServerBulkData", false, getClass().getClassLoader());
      return true;
    } catch (ClassNotFoundException e) {
      LOG.error("Class not found " + e);
    }
    return false;
  }

  @Override
  public Map<String, String> jdbcSettings() {
    // Copied into a new HashMap so the puts below change only this copy.
    final Map<String, String> adminProperties = new HashMap<>(JDBCSettings.commonJDBCSettings());
    adminProperties.put("url", "jdbc:sqlserver://");
    adminProperties.put("driverClassName", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
    return adminProperties;
  }

  /**
   * The value cached per data source, recording whether it was found read-only.
   */
  public static class ConnectionInfo {
    private final boolean isReadOnly;

    public ConnectionInfo(boolean isReadOnly) {
      this.isReadOnly = isReadOnly;
    }

    public boolean isReadOnly() {
      return isReadOnly;
    }
  }

}
