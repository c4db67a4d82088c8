/*
 * Maps each travel mode to its display name, sorts modes into distance-based or time-based, and
 * finds a mode from its display name.
 */
package com.esri.insights.api.analysis;

/**
 * List of available travel modes
 */
enum TravelModes {
  DRIVING_DISTANCE("Driving Distance"),
  WALKING_TIME("Walking Time"),
  DRIVING_TIME("Driving Time"),
  WALKING_DISTANCE("Walking Distance"),
  RURAL_DRIVING_TIME("Rural Driving Time"),
  RURAL_DRIVING_DISTANCE("Rural Driving Distance"),
  TRUCKING_TIME("Trucking Time"),
  TRUCKING_DISTANCE("Trucking Distance");

  private String name;

  TravelModes(String name) {
    this.name = name;
  }

  public boolean isDistance() {
    return this == DRIVING_DISTANCE
        || this == WALKING_DISTANCE
        || this == TRUCKING_DISTANCE
        || this == RURAL_DRIVING_DISTANCE;
  }

  /**
   * Any mode not listed in isDistance counts as time, so a new distance constant must also be
   * added there.
   */
  public boolean isTime() {
    return !isDistance();
  }

  public String getName() {
    return name;
  }

  /**
   * Matches the display name exactly and case-sensitively, not the constant name: "Walking Time"
   * gives WALKING_TIME, while "WALKING_TIME" or null gives null.
   */
  public static TravelModes getTravelMode(String travelMode) {
    for (TravelModes mode : values()) {
      if (mode.getName().equals(travelMode)) {
        return mode;
      }
    }
    return null;
  }
}
