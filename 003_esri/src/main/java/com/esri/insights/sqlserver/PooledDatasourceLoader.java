/*
 * Builds a Tomcat JDBC pooled DataSource for the SQL Server driver from a string-to-string
 * settings map, acting as a Guava CacheLoader keyed by that map. load starts from a default driver
 * class and copies each recognized pool setting present in the map into PoolProperties, parsing
 * numbers and booleans from their string form. The connection URL is built by appending serverName
 * and an optional portNumber to the url value. Last, it replaces jdbcInterceptors with a
 * query-timeout interceptor whose timeout comes from SettingsProvider, and forwards every
 * remaining key to the driver as a db property unless it is a pool name or an excluded key.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.api.SettingsProvider;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.tomcat.jdbc.pool.PoolProperties;

/**
 * Turns one settings map into one new pooled DataSource per load call; the map is both the cache
 * key and the only input.
 */
class PooledDatasourceLoader extends CacheLoader<Map<String, String>, DataSource> {
  // Attribute names understood by the Tomcat JDBC pool itself; everything else is passed to the driver
  private static final String[] poolPropertyNames = new String[]{"abandonWhenPercentageFull", "accessToUnderlyingConnectionAllowed", "alternateUsernameAllowed", "commitOnReturn", "connectionProperties", "dataSourceJNDI", "defaultAutoCommit", "defaultCatalog", "defaultReadOnly", "defaultTransactionIsolation", "driverClassName", "fairQueue", "ignoreExceptionOnPreLoad", "initialSize", "initSQL", "jdbcInterceptors", "jmxEnabled", "logAbandoned", "logValidationErrors", "maxActive", "maxAge", "maxIdle", "maxWait", "minEvictableIdleTimeMillis", "minIdle", "name", "numTestsPerEvictionRun", "password", "propagateInterruptState", "removeAbandoned", "removeAbandonedTimeout", "rollbackOnReturn", "suspectTimeout", "testOnBorrow", "testOnConnect", "testOnReturn", "testWhileIdle", "timeBetweenEvictionRunsMillis", "url", "useDisposableConnectionFacade", "useEquals", "useLock", "username", "validationInterval", "validationQuery", "validationQueryTimeout", "validatorClassName",};
  /**
   * Membership in this set decides whether a settings key is kept away from the driver properties
   * in setDBProperties.
   */
  private static final Set<String> VALID_POOL_PROPERTY_NAMES = ImmutableSet.copyOf(poolPropertyNames);

  /**
   * Keys that are neither pool attributes nor passed to the driver; serverName and portNumber are
   * already folded into the URL by makeConnectionString.
   */
  private static final String[] invalidDbProperties = new String[]{"urlSeparator", "serverName", "portNumber", "excludeSchemas", "factory"};
  private static final Set<String> INVALID_DB_PROPERTY_NAME = ImmutableSet.copyOf(invalidDbProperties);


  PooledDatasourceLoader() {
  }

  private static String makeConnectionString(String url, Map<String, String> settings) {
    url = url + getString("serverName", settings);
    if (has("portNumber", settings)){
      // The port goes through getInt before concatenation, so "01433" becomes "1433" and a
      // non-numeric port throws NumberFormatException out of load.
      url = url + ":" + getInt("portNumber", settings);
    }
    return url;
  }

  /**
   * Checks only for the key, so a key mapped to null still counts as present and its value reaches
   * the parsers.
   */
  private static boolean has(String key, Map<String, String> settings) {
    return settings.containsKey(key);
  }

  private static boolean getBoolean(String key, Map<String, String> settings) {
    // parseBoolean yields true only for "true" in any letter case; "yes", "1", null and anything
    // else give false instead of failing.
    return Boolean.parseBoolean(settings.get(key));
  }

  private static int getInt(String key, Map<String, String> settings) {
    // parseInt throws NumberFormatException for empty, null, non-numeric or out-of-int-range
    // values, which aborts load.
    return Integer.parseInt(settings.get(key));
  }

  private static String getString(String key, Map<String, String> settings) {
    return settings.get(key);
  }

  private static void setDBProperties(Map<String, String> settings, PoolProperties poolProperties) {
    // Iterates a copy of the key names; each key is tested against both sets before its value is
    // copied.
    Set<String> allPropertyNames = new HashSet<>(settings.keySet());
    Properties dbProperties = poolProperties.getDbProperties();
    for (String propName : allPropertyNames) {
      if (!VALID_POOL_PROPERTY_NAMES.contains(propName)) {
        if (!INVALID_DB_PROPERTY_NAME.contains(propName)) {
          // For example "encrypt"="true" is passed to the driver, "maxActive" stays a pool
          // attribute only, and "serverName" is dropped.
          dbProperties.setProperty(propName, getString(propName, settings));
        }
      }
    }
    // Stores the properties, with the forwarded keys added, back on the pool configuration.
    poolProperties.setDbProperties(dbProperties);
  }

  @Override
  public DataSource load(Map<String, String> settings) throws Exception {
    PoolProperties poolProperties = new PoolProperties();
    // Set before the settings are read so that a "driverClassName" entry further down replaces
    // this default.
    poolProperties.setDriverClassName("com.microsoft.sqlserver.jdbc.SQLServerDriver");

    if (has("abandonWhenPercentageFull", settings)) {
      poolProperties.setAbandonWhenPercentageFull(getInt("abandonWhenPercentageFull", settings));
    }

    if (has("accessToUnderlyingConnectionAllowed", settings)) {
      poolProperties.setAccessToUnderlyingConnectionAllowed(getBoolean("accessToUnderlyingConnectionAllowed", settings));
    }

    if (has("alternateUsernameAllowed", settings)) {
      poolProperties.setAlternateUsernameAllowed(getBoolean("alternateUsernameAllowed", settings));
    }

    if (has("connectionProperties", settings)) {
      poolProperties.setConnectionProperties(getString("connectionProperties", settings));
    }

    if (has("dataSourceJNDI", settings)) {
      poolProperties.setDataSourceJNDI(getString("dataSourceJNDI", settings));
    }

    if (has("defaultAutoCommit", settings)) {
      poolProperties.setDefaultAutoCommit(getBoolean("defaultAutoCommit", settings));
    }

    if (has("defaultCatalog", settings)) {
      poolProperties.setDefaultCatalog(getString("defaultCatalog", settings));
    }

    if (has("defaultReadOnly", settings)) {
      poolProperties.setDefaultReadOnly(getBoolean("defaultReadOnly", settings));
    }

    if (has("defaultTransactionIsolation", settings)) {
      // The isolation level is taken as a raw int, so the setting must hold the numeric constant
      // rather than a level name.
      poolProperties.setDefaultTransactionIsolation(getInt("defaultTransactionIsolation", settings));
    }

    if (has("driverClassName", settings)) {
      poolProperties.setDriverClassName(getString("driverClassName", settings));
    }

    if (has("fairQueue", settings)) {
      poolProperties.setFairQueue(getBoolean("fairQueue", settings));
    }

    if (has("initialSize", settings)) {
      poolProperties.setInitialSize(getInt("initialSize", settings));
    }

    if (has("initSQL", settings)) {
      poolProperties.setInitSQL(getString("initSQL", settings));
    }

    if (has("jdbcInterceptors", settings)) {
      poolProperties.setJdbcInterceptors(getString("jdbcInterceptors", settings));
    }

    if (has("logAbandoned", settings)) {
      poolProperties.setLogAbandoned(getBoolean("logAbandoned", settings));
    }

    if (has("maxActive", settings)) {
      poolProperties.setMaxActive(getInt("maxActive", settings));
    }

    if (has("maxAge", settings)) {
      poolProperties.setMaxAge(getInt("maxAge", settings));
    }

    if (has("maxIdle", settings)) {
      poolProperties.setMaxIdle(getInt("maxIdle", settings));
    }

    if (has("maxWait", settings)) {
      poolProperties.setMaxWait(getInt("maxWait", settings));
    }

    if (has("minEvictableIdleTimeMillis", settings)) {
      // Millisecond values are parsed as int, which limits them to Integer.MAX_VALUE.
      poolProperties.setMinEvictableIdleTimeMillis(getInt("minEvictableIdleTimeMillis", settings));
    }

    if (has("minIdle", settings)) {
      poolProperties.setMinIdle(getInt("minIdle", settings));
    }

    if (has("name", settings)) {
      poolProperties.setName(getString("name", settings));
    }

    if (has("numTestsPerEvictionRun", settings)) {
      poolProperties.setNumTestsPerEvictionRun(getInt("numTestsPerEvictionRun", settings));
    }

    if (has("password", settings)) {
      poolProperties.setPassword(getString("password", settings));
    }

    if (has("removeAbandoned", settings)) {
      poolProperties.setRemoveAbandoned(getBoolean("removeAbandoned", settings));
    }

    if (has("removeAbandonedTimeout", settings)) {
      poolProperties.setRemoveAbandonedTimeout(getInt("removeAbandonedTimeout", settings));
    }

    if (has("suspectTimeout", settings)) {
      poolProperties.setSuspectTimeout(getInt("suspectTimeout", settings));
    }

    if (has("testOnBorrow", settings)) {
      poolProperties.setTestOnBorrow(getBoolean("testOnBorrow", settings));
    }

    if (has("testOnConnect", settings)) {
      poolProperties.setTestOnConnect(getBoolean("testOnConnect", settings));
    }

    if (has("testOnReturn", settings)) {
      poolProperties.setTestOnReturn(getBoolean("testOnReturn", settings));
    }

    if (has("testWhileIdle", settings)) {
      poolProperties.setTestWhileIdle(getBoolean("testWhileIdle", settings));
    }

    if (has("timeBetweenEvictionRunsMillis", settings)) {
      poolProperties.setTimeBetweenEvictionRunsMillis(getInt("timeBetweenEvictionRunsMillis", settings));
    }

    // The URL is set only when "url" is present; serverName and portNumber alone produce no URL.
    if (has("url", settings)) {
      String urlTemplate = getString("url", settings);
      String url = makeConnectionString(urlTemplate, settings);
      poolProperties.setUrl(url);
    }

    if (has("useEquals", settings)) {
      poolProperties.setUseEquals(getBoolean("useEquals", settings));
    }

    if (has("useLock", settings)) {
      poolProperties.setUseLock(getBoolean("useLock", settings));
    }

    if (has("username", settings)) {
      poolProperties.setUsername(getString("username", settings));
    }

    if (has("validationInterval", settings)) {
      poolProperties.setValidationInterval(getInt("validationInterval", settings));
    }

    if (has("validationQuery", settings)) {
      poolProperties.setValidationQuery(getString("validationQuery", settings));
    }

    if (has("validatorClassName", settings)) {
      poolProperties.setValidatorClassName(getString("validatorClassName", settings));
    }

    // Runs after all settings are copied, so it replaces any jdbcInterceptors value taken from the
    // map. The query timeout comes from the DATABASE_TIMEOUT setting, and ResetAbandonedTimer is
    // appended after a semicolon as a second interceptor.
    poolProperties.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.QueryTimeoutInterceptor(queryTimeout=" +
      SettingsProvider.get(SettingsProvider.Setting.DATABASE_TIMEOUT) + ");ResetAbandonedTimer");

    // Gives the driver every key the pool does not understand, such as driver-specific connection
    // options.
    setDBProperties(settings, poolProperties);

    // Wraps the finished configuration in a Tomcat pooled DataSource, which the cache then holds
    // for this settings map.
    return new org.apache.tomcat.jdbc.pool.DataSource(poolProperties);
  }

}
