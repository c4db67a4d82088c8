/*
 * Maps connector field types to PostgreSQL column type text. toString returns that text, so a
 * constant can be placed straight into DDL.
 */
package com.esri.insights.connectors.postgresql.base;

import com.esri.insights.api.FieldType;
import com.esri.insights.connectors.postgresql.SpatialType;

public enum DbType {
  INT("integer"),
  NUMERIC("numeric(38,8)"),
  TEXT("text"),
  TIMESTAMP("timestamp without time zone"),
  DATE("date"),
  TIME("time without time zone"),
  GEOMETRY_SDE("sde.st_geometry"),
  GEOMETRY_POSTGIS("geometry");

  private final String type;

  DbType(String type) {
    this.type = type;
  }

  /**
   * With no spatial type, a geometry field throws IllegalArgumentException; every other type maps
   * as usual.
   */
  public static DbType fromFieldType(FieldType type) {
    return fromFieldType(type, null);
  }

  /**
   * Checks run in order, and any type that matches none of them falls back to TEXT. Geometry needs
   * POSTGIS or POSTGIS_GEOGRAPHY, both giving geometry, or SDE; NONE or null throws.
   */
  public static DbType fromFieldType(FieldType type, SpatialType spatialType) {
    final DbType t;
    if (type.isInteger()) {
      t = INT;
    } else if (type.isFloatingPoint()) {
      t = NUMERIC;
    } else if (type == FieldType.TIMESTAMP) {
      t = TIMESTAMP;
    } else if (type == FieldType.DATE) {
      t = DATE;
    } else if (type == FieldType.TIME) {
      t = TIME;
    } else if (type == FieldType.GEOMETRY) {
      if (SpatialType.isPostGIS(spatialType)) {
        t = GEOMETRY_POSTGIS;
      } else if (spatialType == SpatialType.SDE) {
        t = GEOMETRY_SDE;
      } else {
        throw new IllegalArgumentException("invalid spatial type: " + spatialType);
      }
    } else {
      t = TEXT;
    }
    return t;
  }

  /**
   * True only for the two geometry types.
   */
  public static boolean isGeo(DbType type) {
    return (type == GEOMETRY_POSTGIS || type == GEOMETRY_SDE);

  }

  @Override
  public String toString() {
    return type;
  }
}
