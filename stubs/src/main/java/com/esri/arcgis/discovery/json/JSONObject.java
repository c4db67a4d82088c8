// Stand-in for the application-server host's JSONObject, written for this project: org.json's
// object whose nested objects and arrays are handed out as this package's types.
package com.esri.arcgis.discovery.json;

public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(String source) {
        super(source);
    }

    /**
     * A shallow copy: nested values are shared with the given object.
     */
    public JSONObject(org.json.JSONObject source) {
        super(source, source.keySet().toArray(new String[0]));
    }

    @Override
    public JSONObject put(String key, Object value) {
        super.put(key, value);
        return this;
    }

    @Override
    public JSONObject getJSONObject(String key) {
        return toObject(key, super.getJSONObject(key));
    }

    @Override
    public JSONObject optJSONObject(String key) {
        return toObject(key, super.optJSONObject(key));
    }

    @Override
    public JSONArray getJSONArray(String key) {
        return toArray(key, super.getJSONArray(key));
    }

    @Override
    public JSONArray optJSONArray(String key) {
        return toArray(key, super.optJSONArray(key));
    }

    // A nested org.json value is replaced by its copy of this package's type, so later changes to
    // the returned value show in this object.
    private JSONObject toObject(String key, org.json.JSONObject value) {
        if (value == null || value instanceof JSONObject) {
            return (JSONObject) value;
        }
        JSONObject converted = new JSONObject(value);
        super.put(key, converted);
        return converted;
    }

    private JSONArray toArray(String key, org.json.JSONArray value) {
        if (value == null || value instanceof JSONArray) {
            return (JSONArray) value;
        }
        JSONArray converted = new JSONArray(value);
        super.put(key, converted);
        return converted;
    }
}
