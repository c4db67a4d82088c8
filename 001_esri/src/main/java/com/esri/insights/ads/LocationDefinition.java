/*
 * Describes one location definition read from JSON: the name of a geometry field, plus the key
 * fields and related fields. The upgrader joins a spatial table onto the view on the key fields
 * and exposes that table's geometry under this field's name.
 */
package com.esri.insights.ads;

import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class LocationDefinition {

  /**
   * Looked up by name among the feature layer's fields when the spatial joins are built.
   */
  private final String geoField;
  private final List<String> keyFields;
  private final List<String> relatedFields;

  public LocationDefinition(@JsonProperty("geoField") String geoField,
                            @JsonProperty("keyFields") List<String> keyFields,
                            @JsonProperty("relatedFields") List<String> relatedFields) {
    this.geoField = geoField;
    this.keyFields = ListUtils.newList(keyFields);
    this.relatedFields = ListUtils.newList(relatedFields);
  }

  public List<String> getKeyFields() {
    return ListUtils.newList(keyFields);
  }

  public List<String> getRelatedFields() {
    return ListUtils.newList(relatedFields);
  }

  /**
   * The geometry field.
   */
  public String getGeoField() {
    return geoField;
  }
}
