/*
 * Request body for creating a relational catalog service. Jackson builds it from the "name" and
 * "connectionProperties" JSON properties through the annotated constructor, and the getters return
 * the stored values unchanged.
 */
package com.esri.insights.desktop.itemstore.rest.parameters;

import com.esri.insights.rcs.ConnectionProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CreateParametersRelationalCatalogService {

    private final String name;
    private final ConnectionProperties connectionProperties;

    public CreateParametersRelationalCatalogService(@JsonProperty("name") String name,
                                                    @JsonProperty("connectionProperties") ConnectionProperties connectionProperties) {
        this.name = name;
        this.connectionProperties = connectionProperties;
    }

    public String getName() {
        return name;
    }

    public ConnectionProperties getConnectionProperties() {
        return connectionProperties;
    }
}
