/*
 * Holds the part of a feature service JSON response that lists layers by key, read and written by
 * Jackson through the annotated constructors and getters. The getters marked JsonIgnore read only
 * the layer keyed "0" and are not written back out. Layer and AdminLayerInfo are immutable value
 * types whose equals and hashCode cover all their fields, so two definitions are equal exactly
 * when their layer maps are equal.
 */
package com.esri.insights.connectors.enterprise.hosted.dataset.legacy;

import com.esri.insights.api.featurelayer.DrawingInfoNode;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Matches the feature service JSON response
 */
public class ServiceDefinition {

  /**
   * Keyed by the layer id string from the JSON "layers" object; the convenience getters look only
   * at key "0".
   */
  private final Map<String, Layer> layers;

  public ServiceDefinition(@JsonProperty("layers") Map<String, Layer> layers) {
    // Copies the map so later changes to the caller's map do not reach this object; a null map
    // makes the HashMap copy constructor throw NullPointerException.
    this.layers = new HashMap(layers);
  }

  @JsonProperty("layers")
  public Map<String, Layer> getLayers() {
    // Returns the internal copy itself, so changes through the returned map do change this
    // definition.
    return layers;
  }

  @JsonIgnore
  public String getDisplayField() {
    // Requires a layer under key "0": otherwise Map.get returns null and this call throws
    // NullPointerException.
    return layers.get("0").getDisplayField();
  }

  @JsonIgnore
  public DrawingInfoNode getDrawingInfo() {
    return layers.get("0").getDrawingInfo();
  }

  @JsonIgnore
  public String getTableName() {
    // Needs both layer "0" and its adminLayerInfo to be non-null, or the chained calls throw
    // NullPointerException.
    return layers.get("0").getAdminLayerInfo().getTableName();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ServiceDefinition that = (ServiceDefinition) o;
    // Map equality compares entry by entry, so this rests on Layer.equals for each value.
    return Objects.equals(getLayers(), that.getLayers());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getLayers());
  }

  @VisibleForTesting
  public static class Layer {

    private final String displayField;
    private final DrawingInfoNode drawingInfo;
    private final AdminLayerInfo adminLayerInfo;

    public Layer(
      @JsonProperty("displayField") String displayField,
      @JsonProperty("drawingInfo") DrawingInfoNode drawingInfo,
      @JsonProperty("adminLayerInfo") AdminLayerInfo adminLayerInfo) {
      this.displayField = displayField;
      this.drawingInfo = drawingInfo;
      this.adminLayerInfo = adminLayerInfo;
    }

    @JsonProperty("displayField")
    public String getDisplayField() {
      return displayField;
    }

    @JsonProperty("drawingInfo")
    public DrawingInfoNode getDrawingInfo() {
      return drawingInfo;
    }

    @JsonProperty("adminLayerInfo")
    public AdminLayerInfo getAdminLayerInfo() {
      return adminLayerInfo;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      Layer layer = (Layer) o;
      return Objects.equals(getDisplayField(), layer.getDisplayField()) &&
        Objects.equals(getDrawingInfo(), layer.getDrawingInfo()) &&
        Objects.equals(getAdminLayerInfo(), layer.getAdminLayerInfo());
    }

    @Override
    public int hashCode() {
      return Objects.hash(getDisplayField(), getDrawingInfo(), getAdminLayerInfo());
    }
  }

  /**
   * Only the tableName entry of the JSON adminLayerInfo object is mapped; any other entry would
   * need its own constructor parameter and getter.
   */
  @VisibleForTesting
  public static class AdminLayerInfo {

    private final String tableName;

    public AdminLayerInfo(@JsonProperty("tableName") String tableName) {
      this.tableName = tableName;
    }

    @JsonProperty("tableName")
    public String getTableName() {
      return tableName;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      AdminLayerInfo that = (AdminLayerInfo) o;
      return Objects.equals(getTableName(), that.getTableName());
    }

    @Override
    public int hashCode() {
      return Objects.hash(getTableName());
    }
  }

}
