/*
 * Names the geometry storage kinds a PostgreSQL connection may use. It also tests whether one kind
 * or two are PostGIS, counting POSTGIS_GEOGRAPHY as PostGIS.
 */
package com.esri.insights.connectors.postgresql;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum SpatialType {
  @JsonProperty("POSTGIS")
  POSTGIS,
  @JsonProperty("POSTGIS_GEOGRAPHY")
  POSTGIS_GEOGRAPHY,
  @JsonProperty("SDE")
  SDE,
  @JsonProperty("NONE")
  NONE;

  public static boolean isPostGIS(SpatialType spatialType) {
    return spatialType == POSTGIS_GEOGRAPHY || spatialType == SpatialType.POSTGIS;
  }

  /**
   * True when exactly one side is PostGIS: POSTGIS with SDE gives true, while SDE with NONE gives
   * false.
   */
  public static boolean isMixedSpatialExtension(SpatialType left, SpatialType right) {
    return (isPostGIS(left) && !isPostGIS(right)) || (!isPostGIS(left) && isPostGIS(right));
  }

}
