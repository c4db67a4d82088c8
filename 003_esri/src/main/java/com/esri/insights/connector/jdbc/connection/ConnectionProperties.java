/*
 * Holds one connection definition read from JSON: driver, URL, user-defined properties, pool
 * settings, excluded schemas and an optional validation query. The constructor copies the
 * collections and rejects a query whose placeholders name undeclared properties.
 * createValidationQuery later fills those placeholders with values the user supplies.
 */
package com.esri.insights.connector.jdbc.connection;

import com.esri.insights.api.Errors;
import com.esri.insights.api.utils.ListUtils;
import com.esri.insights.api.utils.StringTemplate;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.text.StringSubstitutor;

public class ConnectionProperties {

  private final String id;
  private final String name;
  private final String driverClassName;
  private final String url;
  private final List<UserDefinedProperty<?>> properties;
  private final Map<HikariProperties, Object> advancedSettings;
  private final List<String> excludedSchemas;

  private final String validationQuery;

  public ConnectionProperties(
          @JsonProperty(value = "id", required = true) String id,
          @JsonProperty(value = "name", required = true) String name,
          @JsonProperty(value = "driver", required = true) String driverClassName,
          @JsonProperty(value = "url", required = true) String url,
          @JsonProperty(value = "properties") List<UserDefinedProperty<?>> properties,
          @JsonProperty(value = "advanced settings") Map<HikariProperties, Object> advancedSettings,
          @JsonProperty(value = "excluded schemas") List<String> excludedSchemas,
          @JsonProperty(value = "validation query") String validationQuery) {
    this.id = id;
    this.name = name;
    this.driverClassName = driverClassName;
    this.url = url;
    this.properties = ListUtils.newList(properties);
    // Stored as an EnumMap keyed by HikariProperties, and the getter copies it into a new EnumMap
    // on each call.
    this.advancedSettings = ListUtils.newEnumMap(advancedSettings, HikariProperties.class);
    this.excludedSchemas = ListUtils.newList(excludedSchemas);
    this.validationQuery = validationQuery;
    // The check runs once, at construction, so a bad config fails when it is loaded and not when
    // the query is built. For example, a query with a placeholder named schema passes only if a
    // property named schema is declared.
    if (this.validationQuery != null) {
      Set<String> placeholders = new StringTemplate(this.validationQuery).findPlaceholders();
      Set<String> userDefinedPropertyNames = this.properties.stream().map(UserDefinedProperty::getName).collect(Collectors.toSet());
      if (!userDefinedPropertyNames.containsAll(placeholders)) {
        throw Errors.INVALID_OR_MISSING_CONFIG_FILE_CONNECTION_PROPERTIES.exception();
      }
    }
  }

  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("driver")
  public String getDriverClassName() {
    return driverClassName;
  }

  @JsonProperty("url")
  public String getUrl() {
    return url;
  }

  @JsonProperty("properties")
  public List<UserDefinedProperty<?>> getProperties() {
    // Each call returns a new list, so callers cannot change the stored properties through it.
    return new ArrayList<>(properties);
  }

  @JsonProperty("advanced settings")
  public Map<HikariProperties, Object> getAdvancedSettings() {
    return new EnumMap<>(advancedSettings);
  }

  @JsonProperty("excluded schemas")
  public List<String> getExcludedSchemas() {
    return ListUtils.newList(excludedSchemas);
  }

  @JsonProperty("validation query")
  public String getValidationQuery() {
    return validationQuery;
  }

  /**
   * Throws IllegalStateException when no validation query is configured, so callers should check
   * getValidationQuery first.
   */
  public String createValidationQuery(Map<String, String> userDefinedProperties) {
    if (getValidationQuery() == null) {
      throw new IllegalStateException("validation query is null");
    }

    Map<String, String> substitutes = new HashMap<>();
    // Only declared property names are looked up. Other keys in userDefinedProperties are ignored,
    // and a declared name the user left out maps to null.
    getProperties().forEach(p -> substitutes.put(p.getName(), userDefinedProperties.get(p.getName())));
    StringSubstitutor substitutor = new StringSubstitutor(substitutes);
    // StringSubstitutor replaces ${name} variables by default. For example, with substitutes
    // {db=sales}, the query "select 1 from ${db}.t" becomes "select 1 from sales.t".
    return substitutor.replace(getValidationQuery());
  }
}
