/*
 * Builds HanaConnector instances from a settings map. Two static Guava caches sit in front of
 * creation. The first is keyed by the whole settings map and yields a pooled Tomcat DataSource, so
 * connectors created with equal settings share one pool. The second is keyed by that DataSource
 * and holds its HanaConnectionDetails for ten minutes after loading. validate only checks that the
 * SAP HANA JDBC driver class can be loaded, and jdbcSettings supplies the url prefix and driver
 * name that the loader's URL template starts from.
 */
package com.esri.insights.saphana;

import com.esri.insights.RelationalDatabaseConnectorFactory;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.jdbc.JDBCSettings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.tomcat.jdbc.pool.PoolProperties;

public class HanaConnectorFactory implements RelationalDatabaseConnectorFactory {
  private static final String ID = "esri.hana";

  private static final Logger LOG = LoggerFactory.getLogger(HanaConnectorFactory.class);

  private static final String USER_NAME = "username";
  private static final String SERVER_NAME = "serverName";
  private static final String DATABASE_NAME = "databaseName";
  private static final String PORT_NUMBER = "portNumber";

  /**
   * This cache has no expiry or size limit, so each distinct settings map keeps its pool for the
   * life of the class. Keys compare by map equality, so any changed value, such as a new password,
   * creates a separate pool.
   */
  private static final LoadingCache<Map<String, String>, DataSource> datasources = CacheBuilder.newBuilder().build(new DataSourceLoader());
  /**
   * Details are reloaded at most ten minutes after being written, so a change in permissions is
   * seen on the first create after expiry.
   */
  private static final LoadingCache<DataSource, HanaConnectionDetails> details = CacheBuilder
          .newBuilder()
          .expireAfterWrite(10, TimeUnit.MINUTES)
          .build(new DetailsLoader());

  @Override
  public String getFactoryId() {
    return ID;
  }

  @Override
  public HanaConnector create(String id, Map<String, String> settings, ServiceBundle services) {
    try {
      DataSource dataSource = datasources.get(settings);
      HanaConnectionDetails hanaConnectionDetails = details.get(dataSource);
      return new HanaConnector(id, dataSource, hanaConnectionDetails, services);
    } catch (ExecutionException e) {
      LOG.error("could not create Hana datasource", e);
      throw InsightsException.propagate(e);
    } catch (UncheckedExecutionException e) {
      LOG.error("could not create Hana datasource", e);
      Throwable rootCause = ExceptionUtils.getRootCause(e);
      throw InsightsException.propagate(rootCause);
    }
  }

  @Override
  public boolean validate() {
    try {
      // Passing false for initialize only checks that the driver class can be found, without
      // running its static initializer.
      Class.forName("com.sap.db.jdbc.Driver", false, getClass().getClassLoader());
      return true;
    } catch (ClassNotFoundException e) {
      LOG.error("Class not found " + e);
      return false;
    }
  }

  @Override
  public Map<String, String> jdbcSettings() {
    Map<String, String> adminProperties = new HashMap<>(JDBCSettings.commonJDBCSettings());
    // This prefix becomes the ${url} part of the loader's template, which appends host and port
    // directly after it.
    adminProperties.put("url", "jdbc:sap://");
    adminProperties.put("driverClassName", "com.sap.db.jdbc.Driver");
    return adminProperties;
  }

  private static class DataSourceLoader extends CacheLoader<Map<String, String>, DataSource> {

    @Override
    public DataSource load(Map<String, String> settings) {
      PoolProperties poolProperties = new PoolProperties();

      String jdbcUrlTemplate = "${url}${serverName}:${portNumber}";

      // parseBoolean yields false for a missing entry or any text other than true in any case.
      boolean isSSL = Boolean.parseBoolean(settings.get("isSSL"));
      if (isSSL) {
        jdbcUrlTemplate = jdbcUrlTemplate + "?encrypt=true";
      }
      String databaseName = settings.get(DATABASE_NAME);
      if (databaseName != null) {
        // The first query parameter must start with ? and any later one with &, so the separator
        // depends on whether encrypt was already appended.
        jdbcUrlTemplate = jdbcUrlTemplate + (isSSL ? "&" : "?") + "databaseName=${databaseName}";
      }
      StringTemplate url = StringTemplate.format(jdbcUrlTemplate)
              .put("url", settings.get("url"))
              .put(SERVER_NAME, settings.get(SERVER_NAME))
              .put(PORT_NUMBER, settings.get(PORT_NUMBER));
      // The placeholder is filled only when it was added to the template above.
      if (databaseName != null) {
        url.put(DATABASE_NAME, databaseName);
      }

      poolProperties.setDriverClassName("com.sap.db.jdbc.Driver");
      poolProperties.setUrl(url.build());
      poolProperties.setUsername(settings.get(USER_NAME));
      poolProperties.setPassword(settings.get("password"));
      // With testOnBorrow set, each borrowed connection is checked with this query against the
      // DUMMY table before use.
      poolProperties.setValidationQuery("SELECT 1 FROM DUMMY");
      // The pool opens no connections until first use and may shrink to none; the evictor runs
      // every 10 s and closes connections idle for more than 20 s.
      poolProperties.setInitialSize(0);
      poolProperties.setMinIdle(0);
      poolProperties.setTimeBetweenEvictionRunsMillis(10000);
      poolProperties.setMinEvictableIdleTimeMillis(20000);
      poolProperties.setTestOnBorrow(true);
      return new org.apache.tomcat.jdbc.pool.DataSource(poolProperties);
    }
  }

}
