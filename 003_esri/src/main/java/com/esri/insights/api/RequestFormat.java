/*
 * Maps the format names json, msgpack and pbf to constants. fromString matches case-insensitively,
 * so "MSGPACK" gives MESSAGE_PACK, while "xml" or null fall back to JSON.
 */
package com.esri.insights.api;

public enum RequestFormat {
    JSON("json"),
    MESSAGE_PACK("msgpack"),
    PBF("pbf");

    private final String value;

    RequestFormat(String value) {
        this.value = value;
    }

    public static RequestFormat fromString(String value) {
        for (RequestFormat requestFormat : RequestFormat.values()) {
            if (requestFormat.value.equalsIgnoreCase(value)) {
                return requestFormat;
            }
        }
        return RequestFormat.JSON;
    }

    @Override
    public String toString(){
        return value;
    }
}
