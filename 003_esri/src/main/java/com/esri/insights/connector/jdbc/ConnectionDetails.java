/*
 * Cached result of probing a connection: its default schema, which may be null, and whether writes
 * are allowed there.
 */
package com.esri.insights.connector.jdbc;

import javax.annotation.Nullable;

public class ConnectionDetails {
  @Nullable
  private final String defaultSchema;
  private final boolean hasWritePermission;

  public ConnectionDetails(@Nullable String defaultSchema, boolean hasWritePermission) {
    this.defaultSchema = defaultSchema;
    this.hasWritePermission = hasWritePermission;
  }

  @Nullable
  public String getDefaultSchema() {
    return defaultSchema;
  }

  public boolean hasWritePermission() {
    return hasWritePermission;
  }
}
