/*
 * Describes one entity of a hosted dataset: its id, its comma-separated key field names, an
 * optional feature layer URL and a service definition. The service definition arrives as a JSON
 * string and is parsed once in the constructor. The getter and equality therefore work on the
 * parsed ServiceDefinition object rather than on the text.
 */
package com.esri.insights.connectors.enterprise.hosted.dataset.legacy;

import com.esri.insights.api.json.JsonUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Part of Hosted DTO set of classes. Do not change field names as they are mapped to JSON!
 */
public class HostedEntity {

  /**
   * May list several names separated by commas; the migration code splits it on commas and also
   * uses the raw string as a grouping key.
   */
  private final String keyField;
  private final ServiceDefinition serviceDefinition;
  private final HostedFeatureLayer featureLayer;
  private final String id;

  public HostedEntity(
    @JsonProperty("id") String id,
    @JsonProperty("keyField") String keyField,
    @JsonProperty("featureLayer") HostedFeatureLayer featureLayer,
    @JsonProperty("serviceDefinition") String serviceDefinition) {
    this.id = id;
    this.keyField = keyField;
    // A null string leaves the definition null, and the snapshot join in the migration code then
    // skips this entity's table.
    this.serviceDefinition = (serviceDefinition != null ? JsonUtils.fromJson(serviceDefinition, ServiceDefinition.class) : null);
    this.featureLayer = featureLayer;
  }

  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("keyField")
  public String getKeyField() {
    return keyField;
  }

  @JsonProperty("serviceDefinition")
  public ServiceDefinition getServiceDefinition() {
    return serviceDefinition;
  }

  @JsonProperty("featureLayer")
  public HostedFeatureLayer getFeatureLayer() {
    return featureLayer;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    HostedEntity that = (HostedEntity) o;
    // The definition is compared as a parsed object, so two entities built from differently
    // formatted but equivalent JSON compare by whatever ServiceDefinition.equals decides.
    return Objects.equals(getKeyField(), that.getKeyField()) &&
      Objects.equals(getServiceDefinition(), that.getServiceDefinition()) &&
      Objects.equals(getFeatureLayer(), that.getFeatureLayer()) &&
      Objects.equals(getId(), that.getId());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getKeyField(), getServiceDefinition(), getFeatureLayer(), getId());
  }

  /**
   * Wraps the feature layer URL; equality and hash depend on the URL alone.
   */
  public static class HostedFeatureLayer {

    private final String url;

    public HostedFeatureLayer(@JsonProperty("url") String url) {
      this.url = url;
    }

    @JsonProperty("url")
    public String getUrl() {
      return url;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      HostedFeatureLayer that = (HostedFeatureLayer) o;
      return Objects.equals(getUrl(), that.getUrl());
    }

    @Override
    public int hashCode() {
      return Objects.hash(getUrl());
    }
  }
}
