/*
 * Holds one catalog server entry that Jackson builds from JSON with a "serviceName" and a nested
 * "jsonProperties.connectionProperties" object. The nested JsonProperties holder only unwraps that
 * extra level for the constructor. The service name also serves as the id, and the connector is
 * read from the connection properties on every call.
 */
package com.esri.insights.rcs;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RelationalCatalogServer {

    private final String serviceName;
    private final ConnectionProperties connectionProperties;

    public RelationalCatalogServer(
        @JsonProperty("serviceName") String serviceName,
        @JsonProperty("jsonProperties") JsonProperties jsonProperties) {

        this.serviceName = serviceName;
        // A null jsonProperties makes this line throw NullPointerException, so construction fails
        // rather than leaving a half-built object.
        this.connectionProperties = jsonProperties.connectionProperties;
    }

    public String getId() {
        return serviceName;
    }

    public ConnectionProperties getConnectionProperties() {
        return connectionProperties;
    }

    public String getConnector() {
        // Delegates on each call, so a null connectionProperties throws here rather than at
        // construction.
        return connectionProperties.getRelationalDatastoreType();
    }

    public static class JsonProperties {
        private final ConnectionProperties connectionProperties;

        public JsonProperties(
            @JsonProperty("connectionProperties") ConnectionProperties connectionProperties) {
            this.connectionProperties = connectionProperties;
        }
    }
}
