/*
 * Returns fixed version info as JSON: currentVersion 1.0 as a number and fullVersion "1.0" as a
 * string, built fresh on each call.
 */
package com.esri.insights.desktop.rest;

import com.esri.insights.api.json.Json;
import com.fasterxml.jackson.databind.JsonNode;

public interface InfoService {

    static JsonNode getInfo() {
        double currentVersion = 1.0;
        String fullVersion = "1.0";
        return new Json()
                .put("currentVersion", currentVersion)
                .put("fullVersion", fullVersion)
                .toJsonNode();
    }
}
