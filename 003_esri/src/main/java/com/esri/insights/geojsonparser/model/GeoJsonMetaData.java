/*
 * Holds a summary of a GeoJSON input: the geometry type and property key are fixed when it is
 * constructed, and the feature count is increased one at a time.
 */
package com.esri.insights.geojsonparser.model;

import com.esri.insights.api.fileoperations.TableField;
import com.google.common.collect.Maps;

import java.util.Map;

public class GeoJsonMetaData {
  private String propertyKey;
  private int totalFeatureCount = 0;
  private GeoJsonGeometryType geometryType;
  private Map<String, TableField> fieldMap;

  public GeoJsonMetaData(GeoJsonGeometryType geometryType, String propertyKey) {
    this.geometryType = geometryType;
    // A LinkedHashMap keeps fields in the order they were added, and getFieldMap returns this same
    // map, so callers fill it directly.
    this.fieldMap = Maps.newLinkedHashMap();
    this.propertyKey = propertyKey;
  }

  public void incrementFeatureCount() {
    this.totalFeatureCount++;
  }

  public int getTotalFeatureCount() {
    return totalFeatureCount;
  }

  public GeoJsonGeometryType getGeometryType() {
    return geometryType;
  }

  public Map<String, TableField> getFieldMap() {
    return fieldMap;
  }

  public String getPropertyKey(){
    return propertyKey;
  }
}
