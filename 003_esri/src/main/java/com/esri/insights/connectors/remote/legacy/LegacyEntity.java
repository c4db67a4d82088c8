/*
 * Holds one named entity of a legacy dataset: an id that can be reassigned and a fixed
 * feature-layer query, both read from JSON through the annotated constructor and both used for
 * equality and hashing.
 */
package com.esri.insights.connectors.remote.legacy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@SuppressWarnings({"WeakerAccess", "unused"})
public class LegacyEntity {
  private String id;
  private final LegacyFeatureLayerQuery featureLayer;

  @JsonCreator
  public LegacyEntity(@JsonProperty("id") String id, @JsonProperty("featureLayer") LegacyFeatureLayerQuery featureLayerQuery) {
    this.id = id;
    this.featureLayer = featureLayerQuery;
  }

  public LegacyFeatureLayerQuery getFeatureLayer() {
    return featureLayer;
  }

  public String getId() {
    return id;
  }
  // Because equals and hashCode depend on the id, changing it while the entity sits in a hashed
  // collection leaves it filed under its old hash.
  public void setId(final String id) {
    this.id = id;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final LegacyEntity that = (LegacyEntity) o;
    return Objects.equals(getId(), that.getId()) &&
            Objects.equals(getFeatureLayer(), that.getFeatureLayer());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getId(), getFeatureLayer());
  }
}
