/*
 * Builds the flat string settings map for a relational catalog server connection. It looks up the
 * registered relational datastore type named in the connection properties. For a type that is
 * generic internally the map starts with only the type id; otherwise it starts from the JDBC pool
 * and excluded-schema admin properties. User-defined properties are then unescaped and laid over
 * it, and serverUrl is set last from the portal properties of the site's security config. An
 * AdminException is logged at debug level and rethrown through InsightsException.propagate.
 */
package com.esri.insights.enterprise;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.JSONUtil;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.connector.jdbc.rdt.RelationalDatastoreTypes;
import com.esri.insights.rcs.ConnectionProperties;
import com.esri.insights.rcs.RelationalCatalogServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

public final class RelationalCatalogServerService {

  private static final Logger LOG = LoggerFactory.getLogger(RelationalCatalogServerService.class);

  private RelationalCatalogServerService() {
  }

  public static Map<String, String> getSettings(RelationalCatalogServer rcs) {
    try {

      RelationalDatastoreType type = RelationalDatastoreTypeService.getRelationalDatastoreType(
          rcs.getConnectionProperties().getRelationalDatastoreType());

      RelationalDatastoreTypes rdt = RelationalDatastoreTypes.fromId(type.getId());

      // Both branches yield a mutable HashMap, which the later putAll and put need; the Map.of
      // value alone is immutable and would make them throw.
      Map<String, String> properties = (rdt.isGenericInternally())
          ? new HashMap<>(Map.of("relationalDatastoreType", type.getId()))
          : adminPropertyMap(type.getAdminProperties());

      // user properties are added after as they have top priority;
      // their values are stored HTML-escaped, so the entities are turned back into plain characters
      List<ConnectionProperties.UserProperty> userProperties = rcs.getConnectionProperties()
          .getUserDefinedProperties().stream()
          .map(userProperty -> {
            // &amp; is decoded last, so "&amp;gt;" becomes "&gt;" and not ">".
            String unescapedValue = userProperty.getValueAsString().replace("&gt;", ">")
                .replace("&lt;", "<")
                .replace("&amp;", "&");
            return new ConnectionProperties.UserProperty(userProperty.getName(), unescapedValue);
          }).collect(Collectors.toList());
      // Collectors.toMap throws IllegalStateException when two user properties share a name and
      // NullPointerException on a null value; otherwise a user value replaces any admin property
      // with the same key.
      properties.putAll(userProperties.stream().collect(Collectors
          .toMap(ConnectionProperties.UserProperty::getName, ConnectionProperties.UserProperty::getValueAsString)));

      Map<String, String> portalProperties = JSONUtil.toMap(SiteManager.getInstance()
          .getSecurityManager()
          .getSecurityConfig()
          .getPortalProperties());

      // serverUrl goes in last, so it overrides a user property of that name; when the portal
      // properties lack the key, null is stored.
      properties.put("serverUrl", portalProperties.get("serverUrl"));

      return properties;
    } catch (AdminException e) {
      LOG.debug("invalid connector factory:" + rcs.getConnectionProperties().getRelationalDatastoreType(), e);
      throw InsightsException.propagate(e);
    }
  }

  /**
   * Flattens a type's admin properties into settings: every jdbcPoolProperties entry is copied as
   * a string under its own key, and the excludeSchemas array becomes one value under the
   * differently spelled key excludedSchemas.
   */
  private static Map<String, String> adminPropertyMap(JSONObject adminProperties) {
    Map<String, String> properties = new HashMap<>();
    // only the JDBC pool properties are unpacked from the admin properties
    JSONObject jdbcPoolProperties = adminProperties.getJSONObject("jdbcPoolProperties");

    for (String key : jdbcPoolProperties.keySet()) {
      properties.put(key, jdbcPoolProperties.getString(key));
    }

    // Example: excludeSchemas ["sys","temp"] is stored as excludedSchemas="sys,temp"; an empty
    // array gives an empty string, and without the key no excludedSchemas entry is written.
    if (adminProperties.has("excludeSchemas")) {
      StringJoiner joiner = new StringJoiner(",");
      JSONArray excludeSchemas = adminProperties.getJSONArray("excludeSchemas");
      for (int i = 0; i < excludeSchemas.length(); i++) {
        joiner.add(excludeSchemas.getString(i));
      }
      properties.put("excludedSchemas", joiner.toString());
    }

    return properties;
  }

}
