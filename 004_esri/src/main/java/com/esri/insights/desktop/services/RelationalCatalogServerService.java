/*
 * Turns a relational catalog server's stored connection properties into a flat settings map for a
 * connector, and encrypts or decrypts the password property for storage. getSettings unescapes XML
 * entities in user-defined values. It starts either from the datastore type id, for generic types,
 * or from the connector factory's JDBC settings, and lets user values override that base. The
 * encrypt and decrypt methods rebuild the property list, changing only the entry named password
 * and keeping the datastore type.
 */
package com.esri.insights.desktop.services;

import com.esri.insights.RelationalDatabaseConnectorFactory;
import com.esri.insights.api.ConnectorFactory;
import com.esri.insights.api.InsightsException;
import com.esri.insights.connector.jdbc.rdt.RelationalDatastoreTypeInfo;
import com.esri.insights.desktop.SecretKeyStore;
import com.esri.insights.rcs.ConnectionProperties;
import com.esri.insights.rcs.RelationalCatalogServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class RelationalCatalogServerService {

  private RelationalCatalogServerService() {}

  public static Map<String, String> getSettings(
      RelationalCatalogServer rcs,
      RelationalDatastoreTypeInfo relationalDatastoreTypeInfo,
      ConnectorFactory connectorFactory) {
    List<ConnectionProperties.UserProperty> userProperties =
        rcs.getConnectionProperties().getUserDefinedProperties().stream()
            .map(
                userProperty -> {
                  // &amp; is replaced last so that a double-escaped value decodes only once:
                  // "&amp;lt;" becomes "&lt;", not "<".
                  String unescapedValue =
                      userProperty
                          .getValueAsString()
                          .replace("&gt;", ">")
                          .replace("&lt;", "<")
                          .replace("&amp;", "&");
                  return new ConnectionProperties.UserProperty(userProperty.getName(), unescapedValue);
                })
            .collect(Collectors.toList());
    final Map<String, String> properties;
    if (relationalDatastoreTypeInfo.isGenericInternally()) {
      // Map.of is immutable, so it is copied into a HashMap before the user properties are added.
      properties = new HashMap<>(Map.of("relationalDatastoreType", relationalDatastoreTypeInfo.getId()));
    } else {
      properties = adminProperties(connectorFactory);
    }
    // User values are added after the base, so a user value replaces a base entry with the same
    // key; two user properties with the same name make Collectors.toMap throw
    // IllegalStateException.
    properties.putAll(
        userProperties.stream()
            .collect(
                Collectors.toMap(
                    ConnectionProperties.UserProperty::getName,
                    ConnectionProperties.UserProperty::getValueAsString)));
    // Put last, so it overrides any user-supplied useWindowsNativeAuth value.
    properties.put("useWindowsNativeAuth", "true");
    return properties;
  }

  private static Map<String,String> adminProperties(ConnectorFactory connectorFactory) {
    // Only a RelationalDatabaseConnectorFactory supplies base settings; any other factory type
    // fails with an unknown InsightsException.
    if(connectorFactory instanceof  RelationalDatabaseConnectorFactory) {
      return ((RelationalDatabaseConnectorFactory) connectorFactory).jdbcSettings();
    }
    throw InsightsException.unknown("unsupported user managed connectors");
  }

  public static ConnectionProperties encryptConnectionProperties(ConnectionProperties cleartextProperties) {
    List<ConnectionProperties.UserProperty> userProperties = cleartextProperties.getUserDefinedProperties().stream().map(prop -> {
      // Matching is exact and case-sensitive; every other property is passed through as the same
      // object.
      if ("password".equals(prop.getName())) {
        return new ConnectionProperties.UserProperty(prop.getName(), SecretKeyStore.encrypt(prop.getValueAsString()));
      }

      return prop;
    }).collect(Collectors.toList());

    return new ConnectionProperties(cleartextProperties.getRelationalDatastoreType(), userProperties);
  }

  public static ConnectionProperties decryptConnectionProperties(ConnectionProperties encryptedProperties) {
    List<ConnectionProperties.UserProperty> userProperties = encryptedProperties.getUserDefinedProperties().stream().map(prop -> {
      // Mirrors encryptConnectionProperties: only the password entry goes through
      // SecretKeyStore.decrypt, and other entries are reused as they are.
      if ("password".equals(prop.getName())) {
        return new ConnectionProperties.UserProperty(prop.getName(), SecretKeyStore.decrypt(prop.getValueAsString()));
      }

      return prop;
    }).collect(Collectors.toList());

    return new ConnectionProperties(encryptedProperties.getRelationalDatastoreType(), userProperties);
  }
}
