package com.esri.ads.util;

import com.esri.core.geometry.SpatialReference;

import org.json.JSONObject;

/**
 * JSON helpers for ADS responses.
 */
public final class JSONUtil {

    private JSONUtil() {
    }

    /**
     * JSONObject.NULL in place of null, the value itself otherwise.
     */
    public static Object checkForNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * {"wkid": id} for a spatial reference with a well-known id, {"wkt": text} otherwise, and
     * JSONObject.NULL for null.
     */
    public static Object toJSONObject(SpatialReference spatialReference) {
        if (spatialReference == null) {
            return JSONObject.NULL;
        }
        JSONObject json = new JSONObject();
        if (spatialReference.getID() > 0) {
            json.put("wkid", spatialReference.getID());
        } else {
            json.put("wkt", spatialReference.getText());
        }
        return json;
    }
}
