/*
 * Immutable result row made of an attribute map and an optional geometry.
 */
package com.esri.ads.dialect.results;

import com.esri.core.geometry.Geometry;

import java.util.Map;
import java.util.Optional;

public class Feature {

  public final Optional<Geometry> geometry;
  public final Map<String, Object> attributes;

  private Feature(Optional<Geometry> geometry, Map<String, Object> attributes) {
    this.geometry = geometry;
    this.attributes = attributes;
  }

  public Feature(Geometry geometry, Map<String, Object> attributes) {
    // Optional.of throws NullPointerException on a null geometry, so rows without geometry must
    // use the attributes-only constructor.
    this(Optional.of(geometry), attributes);
  }

  public Feature(Map<String, Object> attributes) {
    this(Optional.empty(), attributes);
  }

}
