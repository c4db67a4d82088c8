/*
 * Loads relational datastore type bundles (zipped driver plus config) and manages pooled JDBC
 * connections for them. Both caches are static, so every subclass instance shares them. Type
 * details are built once per type id from the config store or the bundle: properties, dialect and
 * driver. Pools are keyed by connection id plus the user's property values, and are checked by a
 * validation query before use. `invalidate` drops a type's details and pools and unloads its
 * driver; subclasses supply bundle lookup, registration, timestamps and query timeout.
 */
package com.esri.insights.connector.jdbc.rdt;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.connector.jdbc.ConnectorJDBC;
import com.esri.insights.connector.jdbc.connection.ConnectionProperties;
import com.esri.insights.connector.jdbc.connection.FileBase64Property;
import com.esri.insights.connector.jdbc.connection.UserDefinedProperty;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.services.RelationalDatastoreTypeConfigStore;
import com.esri.insights.connector.jdbc.utils.YamlUtils;
import com.esri.insights.jdbc.QueryException;
import com.esri.insights.jdbc.loader.DataSourceService;
import com.esri.insights.jdbc.loader.JDBCDriverManager;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;

public abstract class GenericRelationalDatastoreTypeService {
  private static final Logger LOG = LoggerFactory.getLogger(GenericRelationalDatastoreTypeService.class);
  private static final ConcurrentHashMap<String, RelationalDataStoreTypeDetails> CACHED_RDTS = new ConcurrentHashMap<>();
  /**
   * Pools idle for an hour are evicted, and the removal listener closes the Hikari pool. This also
   * happens on explicit invalidation, so connections are released either way.
   */
  private static final Cache<CacheKey, DataSourceDetails> DATASOURCES = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).removalListener(notification -> {
    if (notification.getValue() != null) {
      ((DataSourceDetails) notification.getValue()).dataSource.close();
    }
  }).build();

  public static String getBundleName(String rdt) {
    return String.format("%s.zip", rdt);
  }

  public RelationalDataStoreTypeDetails getRelationalDataStoreTypeDetails(String relationalDatastoreType) {
    try {
      // Cached per type id. Config-store properties and dialect win over the bundle's files. A
      // failed build is not stored, so the next call retries.
      RelationalDataStoreTypeDetails cached = CACHED_RDTS.get(relationalDatastoreType);
      if (cached != null) {
        return cached;
      }
      File bundle = getBundle(relationalDatastoreType);
      RelationalDatastoreTypes type = RelationalDatastoreTypes.fromId(relationalDatastoreType);
      ConnectionProperties connectionProperties = RelationalDatastoreTypeConfigStore.getProperties(type)
          .orElseGet(() -> RdtFileExtractor.getConnectionProperties(bundle));
      SQLDialect dialect = RelationalDatastoreTypeConfigStore.getDialect(type).orElseGet(() -> getSQLDialect(bundle));
      Driver driver = JDBCDriverManager.getDriver(bundle, connectionProperties.getDriverClassName());
      RelationalDataStoreTypeDetails details = new RelationalDataStoreTypeDetails(dialect, connectionProperties, driver, bundle, getLastEditDate(relationalDatastoreType));
      // If two callers build the same type at once, the first stored instance wins and both return
      // it.
      RelationalDataStoreTypeDetails existing = CACHED_RDTS.putIfAbsent(relationalDatastoreType, details);
      return existing != null ? existing : details;
    } catch (Exception e) {
      // A driver class that cannot be loaded surfaces as a wrapped ClassNotFoundException and is
      // reported as a missing uploaded driver.
      if (e.getCause() instanceof ClassNotFoundException) {
        throw Errors.UPLOAD_MISSING_DRIVER.exception();
      }
      throw InsightsException.propagate(e);
    }
  }

  protected abstract File getBundle(String relationalDatastoreType);

  protected abstract long getLastEditDate(String relationalDatastoreType);

  /**
   * Reads "dialect.yml" from the bundle and resolves its superClass. No superClass means the
   * dialect is used as is, and "esri.base" merges it with the root dialect. A registered type name
   * merges it with that type's dialect, which is loaded and cached through `getDialect`. Any other
   * name is an error.
   */
  private SQLDialect getSQLDialect(File connectionTypeBundle) {
    try (ZipFile zipFile = new ZipFile(connectionTypeBundle); InputStream is = zipFile.getInputStream(zipFile.getEntry("dialect.yml"))) {
      SQLDialect dialect = YamlUtils.fromYaml(is, SQLDialect.class);
      final String superClass = dialect.getSuperClass();
      if (StringUtils.isEmpty(superClass)) {
        return dialect;
      } else if ("esri.base".equals(superClass)) {
        return dialect.merge(SQLDialect.getRootSQLDialect());
      } else if (isRelationalDatastoreTypeRegistered(superClass)) {
        final SQLDialect base = getDialect(superClass);
        return dialect.merge(base);
      } else {
        throw Errors.SQL_DIALECT_SUPER_CLASS_UNKNOWN.exception("superClass", superClass);
      }
    } catch (IOException e) {
      throw InsightsException.propagate(e);
    }
  }

  protected abstract boolean isRelationalDatastoreTypeRegistered(String relationalDatastoreType);

  public ConnectionProperties getConnectionProperties(String id) {
    return getRelationalDataStoreTypeDetails(id).connectionProperties;
  }

  public SQLDialect getDialect(String id) {
    return getRelationalDataStoreTypeDetails(id).sqlDialect;
  }

  /**
   * Reuses a pool when the same id and an equal user property map were seen before. Otherwise the
   * loader builds one, and a different value for any property gives a separate pool. Exceptions
   * thrown in the loader come out wrapped by the cache and are rethrown through
   * `InsightsException.propagate`.
   */
  public DataSource createDataSource(String id, String relationalDatastoreType, ConnectionProperties connectionProperties, Map<String, String> userDefinedProperties, SQLDialect dialect) {
    CacheKey datasourceId = new CacheKey(id, userDefinedProperties);
    try {
      DataSourceDetails dataSourceDetails = DATASOURCES.get(datasourceId, () -> {
        Map<String, String> props = updateUserDefinedProperties(connectionProperties, userDefinedProperties);
        Set<String> excludeProps = new HashSet<>();
        excludeProps.add("schema");
        // Resolves ${key} references in the URL template from the property values and records each
        // key used. Those keys, plus "schema", are then kept out of the driver Properties so they
        // are not sent twice.
        String url = new StringSubstitutor(key -> {
          excludeProps.add(key);
          return props.get(key);
        }).replace(connectionProperties.getUrl());
        Properties properties = new Properties();
        props.forEach((key, value) -> {
          // Properties with no value are skipped, and Properties would not accept a null value
          // anyway.
          if (!(excludeProps.contains(key) || value == null)) {
            properties.put(key, value);
          }
        });
        // Advanced settings are added last, so they override a user property with the same key.
        connectionProperties.getAdvancedSettings().forEach((key, value) -> {
          properties.put(key.valueOf(), value);
        });
        RelationalDataStoreTypeDetails rdt = getRelationalDataStoreTypeDetails(relationalDatastoreType);
        HikariDataSource ds;
        try {
          ds = DataSourceService.createDataSource(rdt.driver, url, properties, getQueryTimeout());
          try {
            validateConnection(connectionProperties, userDefinedProperties, ds, dialect);
          } catch (RuntimeException e2) {
            ds.close();
            throw e2;
          }
          return new DataSourceDetails(ds, relationalDatastoreType);
        } catch (SQLException e1) {
          // Prefers the dialect's own error for the SQL failure, falling back to a generic
          // connection failure carrying the driver's message.
          throw dialect.getError(e1).orElse(Errors.SQL_CONNECTION_FAILED.exception("msg", e1.getLocalizedMessage()));
        }
      });
      return dataSourceDetails.dataSource;
    } catch (Exception e) {
      throw InsightsException.propagate(e);
    }
  }

  /**
   * Builds a value for each property the connection declares, so user keys it does not declare are
   * dropped and declared ones left unset map to null. A base64 file value is decoded into a temp
   * file deleted at JVM exit, and the file's absolute path replaces the value.
   */
  private static Map<String, String> updateUserDefinedProperties(ConnectionProperties connectionProperties, Map<String, String> userDefinedProperties) throws IOException {
    Map<String, String> props = new HashMap<>();
    for (UserDefinedProperty<?> property : connectionProperties.getProperties()) {
      String propertyName = property.getName();
      String propValue = userDefinedProperties.get(propertyName);
      if (property instanceof FileBase64Property && propValue != null) {
        FileBase64Property fileProp = (FileBase64Property) property;
        byte[] bytes = Base64.getDecoder().decode(propValue);
        Path tempFile = Files.createTempFile("insights-udp-", "." + fileProp.getExtension());
        tempFile.toFile().deleteOnExit();
        Files.write(tempFile, bytes);
        props.put(propertyName, tempFile.toAbsolutePath().normalize().toString());
      } else {
        props.put(propertyName, propValue);
      }
    }
    return props;
  }

  /**
   * Runs only when a validation query is configured, and the query must return at least one row;
   * an empty result raises a database error. SQL failures go through the dialect's error mapping,
   * with QueryException as fallback.
   */
  private static void validateConnection(ConnectionProperties connectionProperties, Map<String, String> userDefinedProperties, DataSource dataSource, SQLDialect dialect) {

    if (StringUtils.isNotEmpty(connectionProperties.getValidationQuery())) {

      String query = connectionProperties.createValidationQuery(userDefinedProperties);

      try (Connection connection = dataSource.getConnection(); PreparedStatement stmt = connection.prepareStatement(query); ResultSet rs = stmt.executeQuery()) {
        if (!rs.next()) {
          throw Errors.DATABASE_ERROR.exception();
        }
      } catch (SQLException e) {
        throw dialect.getError(e).orElse(new QueryException(e));
      }
    }
  }

  protected abstract int getQueryTimeout();

  /**
   * Removing the details first means the next lookup rebuilds them from the bundle. Capabilities
   * are cleared only if details had been cached.
   */
  public void invalidate(String relationalDatastoreType) {
    final RelationalDataStoreTypeDetails relationalDataStoreTypeDetails = CACHED_RDTS.remove(relationalDatastoreType);
    invalidate(relationalDatastoreType, relationalDataStoreTypeDetails);
    if (relationalDataStoreTypeDetails != null) {
      ConnectorJDBC.invalidateCapability(relationalDataStoreTypeDetails.sqlDialect);
    }
  }

  protected void invalidate(String relationalDatastoreType, @Nullable RelationalDataStoreTypeDetails relationalDataStoreTypeDetails) {
    // Drops every pool created for this type, whatever its connection id; the removal listener
    // closes each one.
    for (Map.Entry<CacheKey, DataSourceDetails> cacheEntry : DATASOURCES.asMap().entrySet()) {
      if (cacheEntry.getValue().relationalDatastoreType.equals(relationalDatastoreType)) {
        DATASOURCES.invalidate(cacheEntry.getKey());
      }
    }
    if (relationalDataStoreTypeDetails != null) {
      try {
        JDBCDriverManager.unloadDriver(relationalDataStoreTypeDetails.bundleLocation);
      } catch (IOException e) {
        LOG.warn("Failed to unload JDBC driver: " + relationalDatastoreType, e);
      }
    }
  }

  /**
   * Uses the non-throwing `try` loaders. A parse failure is logged and turned into an invalid-type
   * entry carrying the error, so one broken bundle still appears in a listing.
   */
  protected RelationalDatastoreTypeInfo getGenericRelationalDatastoreTypeInfo(String typeId, String typeName, File bundle) {
    RelationalDatastoreTypes rdtType = RelationalDatastoreTypes.fromId(typeId);
    try {
      ConnectionProperties connectionProperties = RelationalDatastoreTypeConfigStore.getProperties(rdtType)
          .orElseGet(() -> RdtFileExtractor.tryGetConnectionProperties(bundle));
      SQLDialect dialect = RelationalDatastoreTypeConfigStore.getDialect(rdtType).orElseGet(() -> RdtFileExtractor.tryGetSQLDialect(bundle));
      return new RelationalDatastoreTypeInfoGeneric(connectionProperties, dialect);
    } catch (InsightsException e) {
      LOG.info("failed to parse broken dialect file", e);
      return new InvalidRelationalDatastoreType(typeId, typeName, e.getError());
    }
  }

  protected abstract List<RelationalDatastoreTypeInfo> getRelationalDatastoreTypes();

  public abstract RelationalDatastoreTypeInfo register(RelationalDatastoreTypes type, File bundle);

  /**
   * Synchronized so that concurrent unregistrations of types run one at a time.
   */
  public synchronized void unregister(String relationalDatastoreType) {
    invalidate(relationalDatastoreType);
  }

  public static class DataSourceDetails {
    public final HikariDataSource dataSource;
    public final String relationalDatastoreType;

    public DataSourceDetails(HikariDataSource dataSource, String relationalDatastoreType) {
      this.dataSource = dataSource;
      this.relationalDatastoreType = relationalDatastoreType;
    }
  }

  public static class RelationalDataStoreTypeDetails {
    public final SQLDialect sqlDialect;
    public final ConnectionProperties connectionProperties;
    public final Driver driver;
    public final File bundleLocation;
    public final long lastEditDate;

    public RelationalDataStoreTypeDetails(SQLDialect sqlDialect, ConnectionProperties connectionProperties, Driver driver, File bundleLocation, long lastEditDate) {
      this.sqlDialect = sqlDialect;
      this.connectionProperties = connectionProperties;
      this.driver = driver;
      this.bundleLocation = bundleLocation;
      this.lastEditDate = lastEditDate;
    }
  }

  /**
   * Keys pools by connection id and the full user property map. Two keys are equal only when both
   * the id and every property entry match.
   */
  private static class CacheKey {
    private final String id;
    private final Map<String, String> userDefinedProperties;

    private CacheKey(String id, Map<String, String> userDefinedProperties) {
      this.id = id;
      this.userDefinedProperties = userDefinedProperties;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      CacheKey cacheKey = (CacheKey) o;
      return id.equals(cacheKey.id) && userDefinedProperties.equals(cacheKey.userDefinedProperties);
    }

    @Override
    public int hashCode() {
      return Objects.hash(id, userDefinedProperties);
    }
  }
}
