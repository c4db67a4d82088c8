/*
 * Holds one legacy entity read from JSON by Jackson through the annotated constructor: an id, a
 * key field string that may list several names separated by commas, and the feature layer it
 * belongs to.
 */
package com.esri.insights.ads;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LegacyEntity {

  private final String id;
  private final String keyField;
  private final LegacyFeatureLayer featureLayer;

  public LegacyEntity(@JsonProperty("id") String id,
                      @JsonProperty("keyField") String keyField,
                      @JsonProperty("featureLayer") LegacyFeatureLayer featureLayer) {
    this.id = id;
    this.keyField = keyField;
    this.featureLayer = featureLayer;
  }

  public String getKeyField() {
    return keyField;
  }

  public String getId() {
    return id;
  }

  @JsonIgnore
  public List<String> getKeyFields() {
    // Splits on commas with no trimming, so "a,b" gives [a, b] and "a, b" gives [a, " b"]; a null
    // key field throws NullPointerException here.
    return Lists.newArrayList(keyField.split(","));
  }

  public LegacyFeatureLayer getFeatureLayer() {
    return featureLayer;
  }
}
