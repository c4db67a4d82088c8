/*
 * Maps each unit constant to its label for JSON, so the label is read and written instead of the
 * constant name.
 */
package com.esri.insights.api.analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum EsriUnit {
  SECONDS("esriSeconds"),
  MINUTES("esriMinutes"),
  HOURS("esriHours"),
  INCHES("esriInches"),
  FEET("esriFeet"),
  YARDS("esriYards"),
  MILES("esriMiles"),
  NAUTICALMILES("esriNauticalMiles"),
  MILLIMETERS("esriMillimeters"),
  CENTIMETERS("esriCentimeters"),
  METERS("esriMeters"),
  KILOMETERS("esriKilometers"),
  DECIMALDEGREES("esriDecimalDegrees"),
  DECIMETERS("esriDecimeters");

  private final String esriUnitLabel;

  EsriUnit(String esriUnitLabel) {
    this.esriUnitLabel = esriUnitLabel;
  }

  /**
   * Matches the label exactly and case-sensitively by linear scan; an unknown label or null yields
   * null rather than an exception.
   */
  @JsonCreator
  public static EsriUnit fromString(String value) {
    for (EsriUnit unit : values()) {
      if (unit.esriUnitLabel.equals(value)) {
        return unit;
      }
    }

    return null;
  }

  /**
   * Only the three time units answer true; all distance and degree units answer false.
   */
  public boolean isTimeUnit() {
    return this == SECONDS || this == MINUTES || this == HOURS;
  }

  @Override
  @JsonValue
  public String toString() {
    return esriUnitLabel;
  }
}
