package com.esri.ads.util;

import com.esri.core.geometry.SpatialReference;

import org.json.JSONObject;

/**
 * Conversions of request parameters.
 */
public final class ADSUtil {

    private ADSUtil() {
    }

    /**
     * Reads a spatial reference given as a bare well-known id ("4326") or as JSON with "wkid",
     * "latestWkid" or "wkt". Blank text gives null.
     */
    public static SpatialReference jsonToSpatialReference(String json) {
        if (WebUtil.isBlank(json)) {
            return null;
        }
        String text = json.trim();
        if (text.matches("\\d+")) {
            return SpatialReference.create(Integer.parseInt(text));
        }
        JSONObject object = new JSONObject(text);
        if (object.has("wkid")) {
            return SpatialReference.create(object.getInt("wkid"));
        }
        if (object.has("latestWkid")) {
            return SpatialReference.create(object.getInt("latestWkid"));
        }
        if (object.has("wkt")) {
            return SpatialReference.create(object.getString("wkt"));
        }
        return null;
    }
}
