// Stand-in for the application-server host's JSONUtil, written for this project.
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class JSONUtil {

    private JSONUtil() {
    }

    /**
     * Each top-level value as its text; null JSON values and a null object give no entry.
     */
    public static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        if (json != null) {
            for (String key : json.keySet()) {
                Object value = json.opt(key);
                if (value != null && !JSONObject.NULL.equals(value)) {
                    map.put(key, value.toString());
                }
            }
        }
        return map;
    }
}
