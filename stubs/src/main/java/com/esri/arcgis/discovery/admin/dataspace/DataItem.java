// Stand-in for the application-server host's DataItem, written for this project: a registered
// data item as stored in the config store ({"id", "path", "type", "provider", "info"}).
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONObject;

public class DataItem {

    private final JSONObject json;

    public DataItem(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id", null);
    }

    public String getPath() {
        return json.optString("path", null);
    }

    public DataItemType getType() {
        return DataItemType.fromName(json.getString("type"));
    }

    public String getProvider() {
        return json.optString("provider", null);
    }

    /**
     * Empty when the item has none.
     */
    public JSONObject getInfo() {
        JSONObject info = json.optJSONObject("info");
        return info != null ? info : new JSONObject();
    }
}
