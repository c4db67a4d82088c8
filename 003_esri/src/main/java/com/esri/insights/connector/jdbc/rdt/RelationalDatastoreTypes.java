package com.esri.insights.connector.jdbc.rdt;

import java.util.ArrayList;
import java.util.List;

/**
 * The builtin relational data store types.
 */
public enum RelationalDatastoreTypes {

    /**
     * These ids are matched exactly by fromId.
     */
    POSTGRES("esri.postgresql"),
    SQLSERVER("esri.sqlserver"),
    HANA("esri.hana"),
    ORACLE("esri.oracle"),
    SNOWFLAKE("esri.snowflake"),
    GOOGLEBIGQUERY("esri.gbq"),
    GENERIC("esri.generic");

    private final String insightsId;

    RelationalDatastoreTypes(String id) {
        this.insightsId = id;
    }

    /**
     * Get the enum for matching id
     *
     * @param id the datastore id
     * @return the datastore id enum else generic
     */
    public static RelationalDatastoreTypes fromId(String id) {
        for (RelationalDatastoreTypes type : values()) {
            if (type.insightsId.equals(id)) {
                return type;
            }
        }
        // Unknown and null ids fall back to GENERIC rather than failing.
        return GENERIC;
    }

    /**
     * Gets the driver's main class
     *
     * @return class name
     */
    public String getDriverMainClass() {
        switch (this) {
            case HANA:
                return "com.sap.db.jdbc.Driver";
            case ORACLE:
                return "oracle.jdbc.OracleDriver";
            case SQLSERVER:
                return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            case POSTGRES:
                return "org.postgresql.Driver";
            // SNOWFLAKE, GOOGLEBIGQUERY and GENERIC end here, so getDriverKnownClasses throws for
            // them too.
            default:
                throw new IllegalStateException("Unable to get main driver class for Generic RDT directly");
        }
    }

    public List<String> getDriverKnownClasses() {
        List<String> classes = new ArrayList<>();
        classes.add(getDriverMainClass());
        // Oracle also needs its spatial geometry classes from the uploaded driver.
        if (this == ORACLE) {
            classes.addAll(List.of(
                    "oracle.spatial.geometry.JGeometry", "oracle.spatial.util.WKB"
            ));
        }
        return classes;
    }

    public String getInsightsId() {
        return insightsId;
    }

    /**
     * Database type require uploading driver
     *
     * @return true if upload is required for database type
     */
    public boolean isUploadRequired() {
        // POSTGRES is the only type that needs no driver upload.
        return this != POSTGRES;
    }

    /**
     * Generic type registered internally?
     *
     * @return is generic type?
     */
    public boolean isGenericInternally() {
        return this == SNOWFLAKE || this == GOOGLEBIGQUERY || this == GENERIC;
    }
}
