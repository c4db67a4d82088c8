/*
 * Creates PostgreSQLConnector instances from a settings map and keeps their connection pools and
 * STGeometryRelease lookups in two static caches. create checks the required keys and adds the
 * default port when none is given. It then gets or builds a pool for the (id, settings) key, looks
 * up the release for that pool's DataSource, and maps the spatial-type setting. Both caches drop
 * entries an hour after their last access, and pools are closed when dropped. validate and
 * jdbcSettings describe the PostgreSQL driver this factory depends on.
 */
package com.esri.insights.connectors.postgresql;

import com.esri.insights.RelationalDatabaseConnectorFactory;
import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.ServiceBundle;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.connectors.postgresql.base.STGeometryRelease;
import com.esri.insights.connectors.postgresql.base.STGeometryReleaseLoader;
import com.esri.insights.jdbc.JDBCSettings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class PostgreSQLConnectorFactory implements RelationalDatabaseConnectorFactory {

  /**
   * Port used when the settings have no port entry; it is PostgreSQL's standard port.
   */
  private static final int DEFAULT_PORT = 5432;

  private static final Logger LOG = LoggerFactory.getLogger(PostgreSQLConnectorFactory.class);

  /**
   * Keys that must all be present; the port is left out because create fills it in.
   */
  private static final Set<String> REQUIRED_SETTINGS =
      new ImmutableSet.Builder<String>()
          .add(Settings.USERNAME.key())
          .add(Settings.PASSWORD.key())
          .add(Settings.DATEBASE_NAME.key())
          .add(Settings.SERVER_NAME.key())
          .build();

  /**
   * One pool per PoolKey(id, settings), dropped after an hour without access and then closed. The
   * settings used here already include the port default.
   */
  private static final LoadingCache<PoolKey, PoolLoader.DataSourceWrapper> datasources =
      CacheBuilder.newBuilder()
          .expireAfterAccess(1, TimeUnit.HOURS)
          .<PoolKey, PoolLoader.DataSourceWrapper>removalListener(notification -> {
            // Only a non-null removed pool is closed, whether it expired or was evicted.
            if (notification.getValue() != null) {
              notification.getValue().getDataSource().close();
            }
          })
          .build(new PoolLoader());

  /**
   * Optional values let a DataSource with no release be cached too, so that lookup is not repeated
   * on every create within the hour.
   */
  private static final LoadingCache<DataSource, Optional<STGeometryRelease>>
      stGeometryReleases =
          CacheBuilder.newBuilder()
              .expireAfterAccess(1, TimeUnit.HOURS)
              .build(new STGeometryReleaseLoader());

  /**
   * Matching is exact and case-sensitive. A missing value and any unrecognized one both give
   * POSTGIS, so "postgis geography" maps to POSTGIS, not POSTGIS_GEOGRAPHY.
   */
  public static SpatialType getSpatialType(Map<String, String> settings) {

    //Extract SpatialType
    String spatialType = settings.get(Settings.SPATIAL_TYPE.key());
    SpatialType type;
    if (spatialType == null) {
      type = SpatialType.POSTGIS; //Default
    } else {
      switch (spatialType) {
        case "PostGIS Geography":
          type = SpatialType.POSTGIS_GEOGRAPHY;
          break;
        case "PostGIS Geometry":
          type = SpatialType.POSTGIS;
          break;
        case "Esri Geodatabase":
          type = SpatialType.SDE;
          break;
        case "None":
          type = SpatialType.NONE;
          break;
        default:
          type = SpatialType.POSTGIS;
      }
    }
    return type;
  }

  @Override
  public String getFactoryId() {
    return "esri.postgresql";
  }

  @Override
  public PostgreSQLConnector create(
      String id, Map<String, String> settings, ServiceBundle services) {
    // Only key presence is checked, not whether the values are non-empty.
    if (!settings.keySet().containsAll(REQUIRED_SETTINGS)) {
      throw Errors.MISSING_SETTING.exception("PostgreSQL Connector missing required setting");
    }

    // The map is copied before the port is added, so the caller's map stays unchanged and the pool
    // key always carries a port.
    if (!settings.containsKey(Settings.PORT_NUMBER.key())) {
      settings = ListUtils.newMap(settings); //shallow clone
      settings.put(
          Settings.PORT_NUMBER.key(),
          String.valueOf(DEFAULT_PORT)); //modify settings (will not be persisted)
    }

    try {
      PoolLoader.DataSourceWrapper dataSourceWrapper = datasources.get(new PoolKey(id, settings));

      DataSource datasource = dataSourceWrapper.getDataSource();

      // When the loader finds no release, the connector receives null.
      Optional<STGeometryRelease> stGeometryRelease = stGeometryReleases.get(datasource);

      return new PostgreSQLConnector(
          id,
          datasource,
          getSpatialType(settings),
          dataSourceWrapper.isReadOnly(),
          services,
          stGeometryRelease.orElse(null));
    } catch (ExecutionException e) {
      // A checked loader failure is propagated as it is.
      LOG.error("could not create postgresql datasource", e);
      throw InsightsException.propagate(e);
    } catch (UncheckedExecutionException e) {
      LOG.error("could not create postgresql datasource", e);
      // Guava wraps unchecked loader failures, so the root cause is propagated instead of the
      // wrapper.
      var rootCause = ExceptionUtils.getRootCause(e);
      throw InsightsException.propagate(rootCause);
    }
  }

  @Override
  public boolean validate() {
    try {
      // With initialize set to false, this only checks that the driver class can be loaded,
      // without running its static initializer.
      Class.forName("org.postgresql.Driver", false, getClass().getClassLoader());
      return true;
    } catch (ClassNotFoundException ex) {
      LOG.error(
          "unable to find org.postgresql.Driver, invalidating PostgreSQLConnectorFactoryPostGIS",
          ex);
      return false;
    }
  }

  @Override
  public Map<String, String> jdbcSettings() {
    // The common settings are copied so that adding url and driverClassName leaves the source map
    // untouched.
    Map<String, String> adminProperties = new HashMap<>(JDBCSettings.commonJDBCSettings());
    adminProperties.put("url", "jdbc:postgresql://");
    adminProperties.put("driverClassName", "org.postgresql.Driver");

    return adminProperties;
  }
}
