// Stand-in for the application-server host's SecurityConfig, written for this project: read from
// security/security-config.json of the config store ({"authenticationMode", "portalProperties"}).
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

public class SecurityConfig {

    private final JSONObject json;

    SecurityConfig(JSONObject json) {
        this.json = json;
    }

    /**
     * SERVER_TOKEN when the config names none.
     */
    public AuthenticationMode getAuthMode() {
        return AuthenticationMode.valueOf(json.optString("authenticationMode", AuthenticationMode.SERVER_TOKEN.name()));
    }

    /**
     * Empty when the site is federated with no portal.
     */
    public JSONObject getPortalProperties() {
        JSONObject portalProperties = json.optJSONObject("portalProperties");
        return portalProperties != null ? portalProperties : new JSONObject();
    }
}
