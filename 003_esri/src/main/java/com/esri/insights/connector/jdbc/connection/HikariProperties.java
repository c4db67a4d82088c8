/*
 * Maps each pool setting to the exact key text used in JSON. fromString turns that text into a
 * constant when reading, and valueOf writes the same text back, so the two methods undo each other
 * for every listed name.
 */
package com.esri.insights.connector.jdbc.connection;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum HikariProperties {

  AUTO_COMMIT("autoCommit"),
  CONNECTION_TIMEOUT("connectionTimeout"),
  IDLE_TIMEOUT("idleTimeout"),
  KEEP_ALIVE_TIME("keepaliveTime"),
  MAX_LIFE_TIME("maxLifetime"),
  CONNECTION_TEST_QUERY("connectionTestQuery"),
  MINIMUM_IDLE("minimumIdle"),
  MAXIMUM_POOL_SIZE("maximumPoolSize"),
  POOL_NAME("poolName"),
  INITIALIZATION_FAIL_TIMEOUT("initializationFailTimeout"),
  ISOLATE_INTERNAL_QUERIES("isolateInternalQueries"),
  ALLOW_POOL_SUSPENSION("allowPoolSuspension"),
  READONLY("readOnly"),
  CATALOG("catalog"),
  CONNECTION_INIT_SQL("connectionInitSql"),
  TRANSACTION_ISOLATION("transactionIsolation"),
  VALIDATION_TIMEOUT("validationTimeout"),
  LEAK_DETECTION_THRESHOLD("leakDetectionThreshold"),
  SCHEMA("schema");

  private final String text;

  HikariProperties(String text) {
    this.text = text;
  }

  /**
   * Matching is exact and case-sensitive, and unknown text returns null rather than throwing.
   */
  @JsonCreator
  public static HikariProperties fromString(String text) {
    for (HikariProperties property : HikariProperties.values()) {
      if (property.text.equals(text)) {
        return property;
      }
    }
    return null;
  }

  @JsonValue
  public String valueOf() {
    return this.text;
  }
}
