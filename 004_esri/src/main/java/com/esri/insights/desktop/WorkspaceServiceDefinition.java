/*
 * An immutable holder for four strings, which Jackson builds from JSON through the annotated
 * constructor. The JSON key "workspaceUUID" fills the workspaceId field and is read back through
 * getWorkspaceUUID.
 */
package com.esri.insights.desktop;

import com.fasterxml.jackson.annotation.JsonProperty;

public class WorkspaceServiceDefinition {

    private final String serviceItemId;
    private final String serviceName;
    private final String jsonContent;
    private final String workspaceId;

    /**
     * Jackson binds each argument by its annotation name rather than its parameter name, so
     * changing an annotation changes the JSON contract. A property missing from the JSON arrives
     * as null unless Jackson is set to fail on missing creator properties.
     */
    public WorkspaceServiceDefinition(
            @JsonProperty("workspaceUUID") String workspaceId,
            @JsonProperty("serviceItemId") String serviceItemId,
            @JsonProperty("serviceName") String serviceName,
            @JsonProperty("jsonContent") String jsonContent) {
        this.serviceItemId = serviceItemId;
        this.serviceName = serviceName;
        this.jsonContent = jsonContent;
        this.workspaceId = workspaceId;
    }

    public String getServiceItemId() {
        return serviceItemId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getJsonContent() {
        return jsonContent;
    }

    public String getWorkspaceUUID() {
        return workspaceId;
    }
}
