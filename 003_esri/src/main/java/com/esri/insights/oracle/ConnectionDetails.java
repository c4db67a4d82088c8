/*
 * Holds connection facts fixed at construction: geodatabase presence, a Version, an owned schema
 * and a derived write permission, all exposed through read-only getters.
 */
package com.esri.insights.oracle;

public class ConnectionDetails {
  private boolean hasGDB;
  private Version version;
  private boolean hasWritePermission;
  private String ownedSchema;

  public ConnectionDetails(boolean hasGDB, Version version, String ownedSchema,
      boolean writePrivilege) {
    this.hasGDB = hasGDB;
    this.ownedSchema = ownedSchema;
    // Write permission needs both the privilege and a non-null owned schema, so a null schema
    // always yields false.
    this.hasWritePermission = ownedSchema != null && writePrivilege;
    this.version = version;
  }

  public boolean hasGDB() {
    return hasGDB;
  }

  public boolean hasWritePermission() {
    return hasWritePermission;
  }

  public Version getVersion() {
    return version;
  }

  public String getOwnedSchema() {
    return ownedSchema;
  }


}
