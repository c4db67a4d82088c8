/*
 * Time units for offsets, each carrying a code string identical to its constant name, read through
 * getCode.
 */
package com.esri.ads.util;

public enum TimeOffsetUnits {
  esriTimeUnitsYears("esriTimeUnitsYears"),
  esriTimeUnitsCenturies("esriTimeUnitsCenturies"),
  esriTimeUnitsDays("esriTimeUnitsDays"),
  esriTimeUnitsDecades("esriTimeUnitsDecades"),
  esriTimeUnitsHours("esriTimeUnitsHours"),
  esriTimeUnitsMilliseconds("esriTimeUnitsMilliseconds"),
  esriTimeUnitsMinutes("esriTimeUnitsMinutes"),
  esriTimeUnitsMonths("esriTimeUnitsMonths"),
  esriTimeUnitsWeeks("esriTimeUnitsWeeks");

  /**
   * Assigned only by the constructor.
   */
  private String code;

  TimeOffsetUnits(String code) {
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
