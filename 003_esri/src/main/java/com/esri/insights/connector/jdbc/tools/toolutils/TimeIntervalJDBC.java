/*
 * Holds a time interval for the JDBC connector as an interval type, start and stop calendars and
 * an integer step, all set once in the constructor; the getters return the stored Calendar objects
 * themselves, which stay mutable.
 */
package com.esri.insights.connector.jdbc.tools.toolutils;

import com.esri.insights.api.TimeIntervalType;

import java.util.Calendar;

public class TimeIntervalJDBC {
  private final TimeIntervalType intervalType;
  private final Calendar startDate;
  private final Calendar stopDate;
  private final int step;

  public TimeIntervalJDBC(TimeIntervalType intervalType, Calendar startDate, Calendar stopDate, int step) {
    this.intervalType = intervalType;
    this.startDate = startDate;
    this.stopDate = stopDate;
    this.step = step;
  }

  public TimeIntervalType getIntervalType() {
    return intervalType;
  }

  public Calendar getStartDate() {
    return startDate;
  }

  public Calendar getStopDate() {
    return stopDate;
  }

  public int getStep() {
    return step;
  }
}
