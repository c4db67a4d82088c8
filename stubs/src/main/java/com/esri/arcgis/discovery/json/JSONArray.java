// Stand-in for the application-server host's JSONArray, written for this project: org.json's
// array whose nested objects are handed out as this package's JSONObject.
package com.esri.arcgis.discovery.json;

public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
        super();
    }

    /**
     * A shallow copy: nested values are shared with the given array.
     */
    public JSONArray(org.json.JSONArray source) {
        super(source);
    }

    @Override
    public JSONObject getJSONObject(int index) {
        org.json.JSONObject value = super.getJSONObject(index);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        JSONObject converted = new JSONObject(value);
        put(index, converted);
        return converted;
    }
}
