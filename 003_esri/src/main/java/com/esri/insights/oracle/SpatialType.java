/*
 * Names the two Oracle geometry storage kinds and maps them to and from JSON as lowercase text,
 * accepting input in any letter case.
 */
package com.esri.insights.oracle;

import com.esri.insights.api.InsightsException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

public enum SpatialType {
  SDO_GEOMETRY, ST_GEOMETRY;

  @JsonCreator
  public static SpatialType from(String text) {
    for (SpatialType spatialType : values()) {
      if (spatialType.name().equalsIgnoreCase(text)) {
        return spatialType;
      }
    }
    // Text that matches no constant, null included, raises an exception rather than returning
    // null.
    throw InsightsException.unknown("Unsupported type: " + text);
  }

  @JsonValue
  public String toString() {
    return name().toLowerCase(Locale.ENGLISH);
  }
}
