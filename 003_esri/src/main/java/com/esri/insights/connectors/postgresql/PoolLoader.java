/*
 * Builds a Tomcat JDBC pool for a PoolKey when the Guava cache has no entry for it. Connection
 * details come from the key's settings, and pool tuning comes from the Settings constants. Before
 * the pool is returned, the loader checks the server and PostGIS versions, tests the geodatabase
 * library for SDE keys, and probes for the create privilege. If any step fails, the pool is closed
 * and the error propagates, so the cache never keeps a half-checked pool.
 */
package com.esri.insights.connectors.postgresql;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.SettingsProvider;
import com.esri.insights.connectors.postgresql.base.PostgreSQLRunner;
import com.google.common.cache.CacheLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.tomcat.jdbc.pool.DataSource;

class PoolLoader extends CacheLoader<PoolKey, PoolLoader.DataSourceWrapper> {

  /**
   * Read-only means the login lacks CREATE on its current schema; an empty result also counts as
   * read-only.
   */
  private static boolean isReadOnly(DataSource dataSource) {
    try (Connection connection = dataSource.getConnection();
         PreparedStatement preparedStatement =
             connection.prepareStatement("select has_schema_privilege(pg_catalog.current_schema(), 'create')");
         ResultSet resultSet = preparedStatement.executeQuery()) {
      var hasCreatePrivilege = resultSet.next() && resultSet.getBoolean(1);
      return !hasCreatePrivilege;
    } catch (SQLException e) {
      // The method declares no checked exceptions, so the converted exception must be unchecked.
      throw PostgreSQLRunner.toInsightsException(e);
    }
  }

  @Override
  public DataSourceWrapper load(PoolKey key) throws Exception {
    var settings = key.getSettings();
    var dataSource = new DataSource();
    dataSource.setDriverClassName("org.postgresql.Driver");

    var pwd = settings.get(Settings.PASSWORD.key());
    dataSource.setPassword(pwd);
    dataSource.setUsername(settings.get(Settings.USERNAME.key()));
    dataSource.setUrl(String.format("jdbc:postgresql://%s:%s/%s",
        settings.get(Settings.SERVER_NAME.key()),
        settings.get(Settings.PORT_NUMBER.key()),
        settings.get(Settings.DATEBASE_NAME.key())));

    // These values come from Settings, not from the key's map, so every pool built here shares
    // them.
    dataSource.setInitialSize(Settings.INITIAL_SIZE.asInt());
    dataSource.setMinIdle(Settings.MIN_IDLE.asInt());
    dataSource.setTimeBetweenEvictionRunsMillis(Settings.TIME_BETWEEN_EVICTION_RUNS_MILLIS.asInt());
    dataSource.setMinEvictableIdleTimeMillis(Settings.MIN_EVICTABLE_IDLE_TIME_MILLIS.asInt());
    dataSource.setTestOnBorrow(Settings.TEST_ON_BORROW.asBoolean());
    dataSource.setValidationQuery(Settings.VALIDATION_QUERY.get());
    // Each statement gets a query timeout taken from the DATABASE_TIMEOUT setting.
    dataSource.setJdbcInterceptors(
        "org.apache.tomcat.jdbc.pool.interceptor.QueryTimeoutInterceptor(queryTimeout="
            + SettingsProvider.get(SettingsProvider.Setting.DATABASE_TIMEOUT) + ");ResetAbandonedTimer");

    // The checks run in order (version, geodatabase, privilege), and each one borrows its own
    // connection from the new pool.
    try {
      verifyDatabaseVersion(dataSource);

      boolean isGeodatabase = PostgreSQLConnectorFactory.getSpatialType(settings) == SpatialType.SDE;
      if (isGeodatabase) {
        verifyGeodatabaseLibrary(dataSource);
      }
      // The read-only flag is measured once here and then cached along with the pool.
      return new DataSourceWrapper(dataSource, isReadOnly(dataSource));
    } catch (Exception e) {
      // Closing releases any connections the checks opened before the exception is rethrown to the
      // cache.
      dataSource.close();
      throw e;
    }
  }

  private static void verifyDatabaseVersion(javax.sql.DataSource dataSource) {
    try (Connection connection = dataSource.getConnection()) {
      // server version number, joined with the PostGIS extension version if installed
      String postgresVersionSql =
          "SELECT * FROM (SELECT current_setting('server_version_num')) pg LEFT JOIN "
              + "(SELECT substring(extversion, '\\d+.\\d+') "
              + "    FROM pg_catalog.pg_extension WHERE extname='postgis') s ON 1=1;";
      try (PreparedStatement statement = connection.prepareStatement(postgresVersionSql);
           ResultSet rs = statement.executeQuery()) {
        // The left join on 1=1 keeps one row with a null second column when PostGIS is absent; if
        // there is no row at all, no check is made.
        if (rs.next()) {
          var fullPostgresVersion = rs.getInt(1);
          var postgisVersion = rs.getString(2);

          verifyDatabaseVersion(fullPostgresVersion, postgisVersion);
        }
      }
    } catch (SQLException e) {
      throw PostgreSQLRunner.toInsightsException(e);
    }
  }

  private static void verifyDatabaseVersion(int fullPostgresVersion, String postgisVersion) {
    // PostgreSQLRelease decides whether the version pair is supported; if it is not, an
    // unsupportedVersion exception is thrown.
    var releaseVersion = new com.esri.insights.connectors.postgresql.PostgreSQLRelease(fullPostgresVersion, postgisVersion);
    if (!releaseVersion.isSupported()) {
      throw InsightsException.unsupportedVersion();
    }
  }

  private static void verifyGeodatabaseLibrary(javax.sql.DataSource dataSource) {
    try (Connection connection = dataSource.getConnection()) {
      // The call fails if the sde.st_geometry function is unavailable, and that failure surfaces
      // as an InsightsException.
      String postgresVersionSql = "select sde.st_geometry ('point (1 2)', 4326)";
      try (PreparedStatement statement = connection.prepareStatement(postgresVersionSql)) {
        statement.execute();
      }
    } catch (SQLException e) {
      throw PostgreSQLRunner.toInsightsException(e);
    }
  }

  /**
   * The value stored in the cache, pairing the pool with the read-only flag computed when it was
   * loaded.
   */
  static final class DataSourceWrapper {
    private final DataSource dataSource;
    private final boolean isReadOnly;

    private DataSourceWrapper(DataSource dataSource, boolean isReadOnly) {
      this.dataSource = dataSource;
      this.isReadOnly = isReadOnly;
    }

    public DataSource getDataSource() {
      return dataSource;
    }

    public boolean isReadOnly() {
      return isReadOnly;
    }
  }
}
