// Stand-in for the application-server host's service request, written for this project: what the
// host hands a service for one request, e.g. ".../Sales/FeatureServer/layers/0/query?where=..."
// has extension "FeatureServer", resource "layers/0" and operation "query".
package com.esri.client;

import com.esri.arcgis.discovery.json.JSONObject;

public class AGSRequest {

    private final String extensionName;
    private final String resourceName;
    private final String operationName;
    private final JSONObject operationInput;
    private final String envProperties;
    private final UserRoles userRoles;

    /**
     * @param envProperties JSON text of the request's environment ("token", "referer"), or null
     * @param userRoles     the signed-in user, or null for an anonymous request
     */
    public AGSRequest(String extensionName, String resourceName, String operationName, JSONObject operationInput,
                      String envProperties, UserRoles userRoles) {
        this.extensionName = extensionName;
        this.resourceName = resourceName;
        this.operationName = operationName;
        this.operationInput = operationInput;
        this.envProperties = envProperties;
        this.userRoles = userRoles;
    }

    public String getExtensionName() {
        return extensionName;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getOperationName() {
        return operationName;
    }

    public JSONObject getOperationInput() {
        return operationInput;
    }

    public String getEnvProperties() {
        return envProperties;
    }

    public UserRoles getUserRoles() {
        return userRoles;
    }

    @Override
    public String toString() {
        return "AGSRequest[" + extensionName + " " + resourceName + " " + operationName + " " + operationInput + "]";
    }
}
