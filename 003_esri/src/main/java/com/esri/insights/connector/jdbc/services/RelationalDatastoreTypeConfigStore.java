package com.esri.insights.connector.jdbc.services;

import com.esri.insights.connector.jdbc.connection.ConnectionProperties;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.rdt.RelationalDatastoreTypes;
import com.esri.insights.connector.jdbc.utils.YamlUtils;

import java.net.URL;
import java.util.Optional;

/**
 * Static lookup of per-datastore YAML configuration; it cannot be instantiated.
 */
public final class RelationalDatastoreTypeConfigStore {

  private static final String DIALECT_YML = "dialect.yml";
  private static final String PROPERTIES_YML = "properties.yml";

  private RelationalDatastoreTypeConfigStore() {
    // Throwing here also blocks instantiation through reflection.
    throw new IllegalAccessError("can't be instantiated");
  }

  /**
   * Gets the right SQLDialect subclass depending of the type gave as a parameter.
   *
   * @param relationalDatastoreTypes {@link RelationalDatastoreTypes}
   * @return the SQLDialect for the specific RDT type.
   */
  public static Optional<SQLDialect> getDialect(final RelationalDatastoreTypes relationalDatastoreTypes) {
    // Only Snowflake and BigQuery have a dialect file; every other type gives an empty Optional.
    final String subClassDialectFileName;
    if (relationalDatastoreTypes == RelationalDatastoreTypes.SNOWFLAKE) {
      subClassDialectFileName = "snowflake/" + DIALECT_YML;
    } else if (relationalDatastoreTypes == RelationalDatastoreTypes.GOOGLEBIGQUERY) {
      subClassDialectFileName = "google_bigquery/" + DIALECT_YML;
    } else {
      return Optional.empty();
    }
    // The path is resolved from the classpath root by the thread's context class loader.
    final URL resource = Thread.currentThread().getContextClassLoader().getResource(subClassDialectFileName);
    SQLDialect dialect = YamlUtils.fromYaml(resource, SQLDialect.class);

    // A dialect that declares "esri.base" as its superclass is merged with the root dialect. Any
    // other value is returned exactly as read.
    if ("esri.base".equals(dialect.getSuperClass())) {
      dialect = dialect.merge(SQLDialect.getRootSQLDialect());
    }
    return Optional.of(dialect);
  }

  /**
   * Gets the right ConnectionProperties subclass depending of the type gave as a parameter.
   *
   * @param relationalDatastoreTypes {@link RelationalDatastoreTypes}
   * @return the corresponding ConnectionProperties subclass with default values.
   */
  public static Optional<ConnectionProperties> getProperties(final RelationalDatastoreTypes relationalDatastoreTypes) {
    // As with getDialect, only Snowflake and BigQuery have a properties file.
    final String propertiesFileName;
    if (relationalDatastoreTypes == RelationalDatastoreTypes.SNOWFLAKE) {
      propertiesFileName = "snowflake/" + PROPERTIES_YML;
    } else if (relationalDatastoreTypes == RelationalDatastoreTypes.GOOGLEBIGQUERY) {
      propertiesFileName = "google_bigquery/" + PROPERTIES_YML;
    } else {
      return Optional.empty();
    }
    final URL resource = Thread.currentThread().getContextClassLoader().getResource(propertiesFileName);
    return Optional.of(YamlUtils.fromYaml(resource, ConnectionProperties.class));
  }
}
