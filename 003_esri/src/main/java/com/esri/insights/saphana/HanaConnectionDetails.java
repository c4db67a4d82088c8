/*
 * Holds facts about a SAP HANA connection: geodatabase presence, server version, the schema the
 * user owns and the WGS84 planar flag. Every value is set once in the constructor and then only
 * read through getters.
 */
package com.esri.insights.saphana;

public class HanaConnectionDetails {

    private boolean hasGDB;
    private HanaVersion version;
    private boolean hasWritePermission;
    private String ownedSchema;
    private boolean faultyWGS84Plannar;

    public HanaConnectionDetails(boolean hasGDB, HanaVersion version, String ownedSchema, boolean faultyWGS84Plannar) {
        this.hasGDB = hasGDB;
        this.ownedSchema = ownedSchema;
        // Write permission is derived rather than passed in: any non-null owned schema counts as
        // writable, and null means read-only.
        this.hasWritePermission = ownedSchema != null;
        this.version = version;
        this.faultyWGS84Plannar = faultyWGS84Plannar;
    }

    public boolean hasGDB() {
        return hasGDB;
    }

    public boolean hasWritePermission() {
        return hasWritePermission;
    }

    public HanaVersion getVersion() {
        return version;
    }

    public String getOwnedSchema() {
        return ownedSchema;
    }

    public boolean isFaultyWGS84Plannar() {
        return faultyWGS84Plannar;
    }
}
