/*
 * Pairs a SQL Server spatial reference with a geometry type for one geometry column;
 * GeometryColumnMetadataMapper builds one only when both are non-null.
 */
package com.esri.insights.sqlserver.catalog;

import com.esri.insights.api.GeometryType;
import com.esri.insights.sqlserver.SpatialReferenceSqlServer;

public class GeometryColumnMetadata {
  private final SpatialReferenceSqlServer spatialReference;
  private final GeometryType geometryType;

  /**
   * Neither argument is checked for null here, so callers decide what is required.
   */
  public GeometryColumnMetadata(
      SpatialReferenceSqlServer spatialReference,
      GeometryType geometryType) {

    this.spatialReference = spatialReference;
    this.geometryType = geometryType;
  }

  public SpatialReferenceSqlServer getSpatialReference() {
    return spatialReference;
  }

  public GeometryType getGeometryType() {
    return geometryType;
  }
}
