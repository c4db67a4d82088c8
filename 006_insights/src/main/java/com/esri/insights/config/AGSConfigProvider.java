/*
 * Loads Insights settings once, when the class is first initialized, from insights.json in the
 * ArcGIS home's framework/etc directory. Each top-level JSON field is stored as text under its key
 * upper-cased with the English locale. getValue reads from that shared map, so a missing file
 * leaves every lookup null. A read or parse failure is logged, and keeps only the entries stored
 * before it.
 */
package com.esri.insights.config;

import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.insights.log.Logger;
import com.esri.insights.utils.InsightsLoggerFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AGSConfigProvider implements ConfigProvider {

  /**
   * Static and concurrent, so every provider instance shares the values loaded by the static
   * block, and reads from several threads need no locking.
   */
  private static Map<String, String> settings = new ConcurrentHashMap<>();

  static {
    File arcgisHome = new File(PathFinder.getArcGISHomeDir() + "/framework/etc/");
    File propFile = new File(arcgisHome, "insights.json");
    if (propFile.exists()) {
      try (FileInputStream stream = new FileInputStream(propFile)) {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode rootNode = mapper.readTree(new InputStreamReader(stream, "UTF-8"));
        rootNode.fields()
            .forEachRemaining(node -> settings.put(node.getKey().toUpperCase(Locale.ENGLISH), node.getValue().asText()));
      } catch (Exception ex) {
        Logger logger = InsightsLoggerFactory.getLogger(Settings.class);
        logger.error("Failed to apply Insights settings", ex);
      }
    }

  }

  @Override
  public String getValue(String key) {
    // Lookup is exact, so callers must pass the upper-cased key, for example MAX_SDS_RECORD_COUNT
    // rather than max_sds_record_count; ConcurrentHashMap throws NullPointerException for a null
    // key.
    return settings.get(key);
  }

}
