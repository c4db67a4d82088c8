/*
 * Jackson-bound holder for one layer's admin details: its geometry field, table name, table extent
 * and query definition. Each value is bound by a named JSON property and exposed unchanged through
 * its getter.
 */
package com.esri.insights.portal;

import com.esri.insights.sde.ExtentSde;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AdminLayerInfo {

  /**
   * Reuses the GeometryField type nested in AdminFeatureServiceInfo, so both models read a
   * geometryField object's name the same way.
   */
  private final AdminFeatureServiceInfo.GeometryField geometryField;
  private final String tableName;
  private final ExtentSde tableExtent;
  private final String queryDefinition;

  public AdminLayerInfo(
      @JsonProperty("geometryField") AdminFeatureServiceInfo.GeometryField geometryField,
      @JsonProperty("tableName") String tableName,
      @JsonProperty("tableExtent") ExtentSde tableExtent,
      @JsonProperty("queryDefinition") String queryDefinition) {
    this.geometryField = geometryField;
    this.tableName = tableName;
    this.tableExtent = tableExtent;
    this.queryDefinition = queryDefinition;
  }

  public AdminFeatureServiceInfo.GeometryField getGeometryField() {
    return this.geometryField;
  }

  public String getTableName() {
    return this.tableName;
  }

  public ExtentSde getTableExtent() {
    return this.tableExtent;
  }

  public String getQueryDefinition() {
    return this.queryDefinition;
  }
}
