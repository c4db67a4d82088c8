/*
 * Lists the connector's settings by their string key. The tuning, validation and exclusion
 * settings also carry a built-in default, and the connection settings carry none. get returns only
 * that built-in default, and asInt and asBoolean parse it.
 */
package com.esri.insights.connectors.postgresql;

public enum Settings {
  PASSWORD("password"),
  USERNAME("username"),
  PORT_NUMBER("portNumber"),

  DATEBASE_NAME("databaseName"),
  SERVER_NAME("serverName"),
  SPATIAL_TYPE("spatialType"),

  // Tuning Properties
  INITIAL_SIZE("initialSize", "0"),
  MIN_IDLE("minIdle", "0"),
  TIME_BETWEEN_EVICTION_RUNS_MILLIS("timeBetweenEvictionRunsMillis", "10000"),
  MIN_EVICTABLE_IDLE_TIME_MILLIS("minEvictableIdleTimeMillis", "20000"),
  TEST_ON_BORROW("testOnBorrow", "true"),

  // Validate connections
  VALIDATION_QUERY("validationQuery", "SELECT 1"),

  /**
   * Held as one string of single-quoted names separated by commas, not as a list.
   */
  EXCLUDE_SCHEMAS("excludeSchemas", "'pg_catalog', 'information_schema'"),
  EXCLUDE_TABLES("excludeTables", "'sde_spatial_references', " +
      "'spatial_ref_sys', " +
      "'geometry_columns', " +
      "'geography_columns', " +
      "'raster_columns', " +
      "'raster_overviews'");

  private final String key;
  private final String defaultValue;

  /**
   * Connection settings use this constructor, so their get returns null.
   */
  Settings(String key) {
    this(key, null);
  }

  Settings(String key, String defaultValue) {
    this.key = key;
    this.defaultValue = defaultValue;
  }

  public String key() {
    return key;
  }

  public String get() {
    return defaultValue;
  }

  /**
   * Throws NumberFormatException when there is no default: PASSWORD.asInt() fails, while
   * INITIAL_SIZE.asInt() gives 0. asBoolean instead gives false on a null default.
   */
  public Integer asInt() {
    return Integer.parseInt(get());
  }

  public Boolean asBoolean() {
    return Boolean.parseBoolean(get());
  }

}
