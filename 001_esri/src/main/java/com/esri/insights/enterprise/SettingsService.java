/*
 * Reads the insights.json file in the ArcGIS home framework/etc directory into a map from
 * upper-cased top-level keys to their values as text. A missing or unreadable file gives back an
 * empty map instead of an exception.
 */
package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.insights.api.LoggerFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public interface SettingsService {

    static Map<String, String> readSettings() {

        final Map<String, String> settings = new HashMap<>();

        try {
            final File arcgisHome = new File(PathFinder.getArcGISHomeDir() + "/framework/etc/");
            final File propFile = new File(arcgisHome, "insights.json");

            if (propFile.exists()) {

                try (final FileInputStream is = new FileInputStream(propFile)) {

                    final ObjectMapper mapper = new ObjectMapper();
                    final JsonNode rootNode = mapper.readTree(
                            new InputStreamReader(is, StandardCharsets.UTF_8)
                    );

                    // Keys are upper-cased with the English locale so lookups do not change with
                    // the server's default locale. asText turns a nested object or array value
                    // into an empty string.
                    rootNode.fields().forEachRemaining(entry -> settings.put(
                            entry.getKey().toUpperCase(Locale.ENGLISH),
                            entry.getValue().asText()
                    ));
                }
            }

        } catch (Exception e) {
            // Any failure, such as malformed JSON, is logged and not rethrown, so callers always
            // get a map back.
            LoggerFactory.getLogger(SettingsService.class).error("Failed to read Insights settings", e);
        }

        return settings;
    }

}
