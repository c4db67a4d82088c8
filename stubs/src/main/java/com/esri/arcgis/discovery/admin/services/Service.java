// Stand-in for the application-server host's Service, written for this project: a service's
// configuration as JSON ({"serviceName", "type", "jsonProperties", "portalProperties":
// {"portalItems":[{"itemID"}]}, "capabilities", "allowedUploadFileTypes", "configuredState"}).
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

public class Service {

    private final JSONObject json;

    public Service(JSONObject json) {
        this.json = json;
    }

    public String getName() {
        return json.optString("serviceName", null);
    }

    public String getType() {
        return json.optString("type", null);
    }

    /**
     * The id of the first portal item, or null.
     */
    public String getPortalItemId() {
        JSONObject portalProperties = json.optJSONObject("portalProperties");
        JSONArray items = portalProperties == null ? null : portalProperties.optJSONArray("portalItems");
        return items == null || items.isEmpty() ? null : items.getJSONObject(0).optString("itemID", null);
    }

    /**
     * Empty when the service has none; the returned object is the service's own.
     */
    public JSONObject getJsonProperties() {
        if (!json.has("jsonProperties")) {
            json.put("jsonProperties", new JSONObject());
        }
        return json.getJSONObject("jsonProperties");
    }

    /**
     * The whole configuration; no property is held back in this store, whatever the flag.
     */
    public JSONObject toJSON(boolean includeSecureProperties) {
        return json;
    }

    public void setCapabilities(String capabilities) {
        json.put("capabilities", capabilities);
    }

    public void setAllowedUploadFileTypes(String fileTypes) {
        json.put("allowedUploadFileTypes", fileTypes);
    }

    public void setConfiguredState(State state) {
        json.put("configuredState", state.name());
    }
}
