/*
 * Holds one feature as an attribute map plus an optional geometry. Jackson builds it through the
 * two-argument creator. Code can also build one from attributes alone. Null geometry is left out
 * when written and in toString.
 */
package com.esri.insights.api.featurelayer;

import com.esri.core.geometry.Geometry;
import com.esri.insights.api.json.RestApi;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.Collections;
import java.util.Map;

/**
 * Feature as defined by ArcGIS REST API.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Feature {
  private final Map<String, Object> attributes;
  private final Geometry geometry;

  @JsonCreator
  public Feature(
      @JsonProperty("attributes")
          Map<String, Object> attributes,
      @JsonProperty("geometry")
          Geometry geometry) {
    // This is a read-only view, not a copy. Callers can't change attributes through it, but later
    // changes to the passed map still show. A null map throws a NullPointerException here.
    this.attributes = Collections.unmodifiableMap(attributes);
    this.geometry = geometry;
  }

  /**
   * Only the two-argument constructor is the JSON creator. This one leaves geometry null for
   * attribute-only features.
   */
  public Feature(
      @JsonProperty("attributes")
          Map<String, Object> attributes) {
    this(attributes, null);
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("attributes")
  public Map<String, Object> getAttributes() {
    return attributes;
  }

  @JsonView(RestApi.Visible.class)
  @JsonProperty("geometry")
  public Geometry getGeometry() {
    return geometry;
  }

  @Override
  public String toString() {
    // When geometry is null, only the attributes are printed.
    if (geometry != null) {
      return String.format("[attributes=%s,geometry=%s]", attributes.toString(), geometry.toString());
    }
    return String.format("[attributes=%s]", attributes.toString());
  }
}
