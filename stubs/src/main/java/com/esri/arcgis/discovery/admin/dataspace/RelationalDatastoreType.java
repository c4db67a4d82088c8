// Stand-in for the application-server host's RelationalDatastoreType, written for this project: a
// relational datastore type as JSON ({"path", "lastEditDate", "adminProperties", "info":
// {"dialectInfo": {"id", "name", "driverClassName", "userDefinedProperties"}, "libraryFiles"}}).
// Its id and name are those of its dialect.
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

public class RelationalDatastoreType extends JSONObject {

    public RelationalDatastoreType() {
        super();
    }

    public RelationalDatastoreType(org.json.JSONObject json) {
        super(json);
    }

    public String getId() {
        return dialectInfo().optString("id", null);
    }

    public String getName() {
        return dialectInfo().optString("name", null);
    }

    /**
     * Null when the dialect declares none.
     */
    public JSONArray getUserDefinedProperties() {
        return dialectInfo().optJSONArray("userDefinedProperties");
    }

    public JSONObject getAdminProperties() {
        return optJSONObject("adminProperties");
    }

    public void setPath(String path) {
        put("path", path);
    }

    private JSONObject dialectInfo() {
        JSONObject info = optJSONObject("info");
        JSONObject dialectInfo = info == null ? null : info.optJSONObject("dialectInfo");
        return dialectInfo != null ? dialectInfo : new JSONObject();
    }
}
