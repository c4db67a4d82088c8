/*
 * Loads a settings JSON object from a stream or a file into a map whose keys are upper-cased. When
 * reading fails, it logs the error and returns an empty map.
 */
package com.esri.insights;

import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.json.JsonUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class SettingsService {

    private SettingsService() {
        throw new IllegalStateException("Utility class");
    }

    public static Map<String, Object> readSettings(InputStream stream) {
        Map<String, Object> settings = new HashMap<>();
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            ObjectMapper mapper = JsonUtils.newObjectMapper();
            Map<String, Object> settingsJson = mapper.readValue(reader, Map.class);
            // Locale.ENGLISH keeps the upper-casing independent of the default locale. Keys that
            // differ only in case collapse into one entry, and the last one put wins.
            settingsJson.forEach((name, value) -> settings.put(name.toUpperCase(Locale.ENGLISH), value));
        } catch (Exception e) {
            LoggerFactory.getLogger(SettingsService.class).error("Failed to read Insights settings", e);
        }
        return settings;
    }

    /**
     * A missing file gives an immutable empty map, unlike the mutable HashMap of the stream
     * overload. FileNotFoundException can still come from a path that exists but cannot be opened,
     * such as a directory. The stream is closed by the reader in the other overload.
     */
    public static Map<String, Object> readSettings(File file) {
        try {
            if (file.exists()) {
                return readSettings(new FileInputStream(file));
            } else {
                return Collections.emptyMap();
            }
        } catch (FileNotFoundException ignore) {
            return Collections.emptyMap();
        }
    }
}
