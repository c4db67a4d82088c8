/*
 * Finds the earliest and latest value of one time field over a SQL source and turns them into a
 * binned time interval. queryTimeInterval runs a MIN/MAX query and reads both ends as UTC
 * calendars. It then aligns the start to the interval grain with setStartDateForTimeGrain and
 * rewrites quarters as three-month steps. getTruncated separately rounds a calendar down to the
 * unit of an interval that has already been built.
 */
package com.esri.insights.connector.jdbc.services;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.TimeIntervalType;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.tools.toolutils.TimeIntervalJDBC;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.jdbc.SQLRunner;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;

public class TimeIntervalService {
  private static final String DS_STATS_MIN = "min";
  private static final String DS_STATS_MAX = "max";

  private final SQLRunner sqlRunner;
  private final IdentifierEnquoter enquoter;

  public TimeIntervalService(SQLRunner sqlRunner, SQLDialect sqlDialect) {
    this.sqlRunner = sqlRunner;
    enquoter = sqlDialect.getIdentifierEnquoter();

  }

  public TimeIntervalJDBC queryTimeInterval(
      TimeIntervalType  intervalType,
      int step,
      FieldJDBC statField,
      String fromTable,
      List<Object> params,
      CancellationService cancellationService
  ) {
    // The aliases are enquoted so that the columns can be read back below by the plain names min
    // and max. fromTable is inserted as raw SQL text, and params are passed with it to the runner.
    String sql = StringTemplate.format("SELECT min(${onField}) ${min}, max(${onField}) ${max} FROM (${fromTable}) a ")
        .put("min", enquoter.enquote(DS_STATS_MIN))
        .put("max", enquoter.enquote(DS_STATS_MAX))
        .put("fromTable", fromTable)
        .put("onField", enquoter.enquote(statField.getInternalName()))
        .build();
    return sqlRunner.query(sql, params, rs -> {
      // An aggregate query without GROUP BY returns exactly one row, so the result of next is not
      // checked.
      rs.next();

      // Both calendars start at the current instant in UTC. A null min or max, as with no rows or
      // only nulls, leaves that end at the current time.
      Calendar startDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      Calendar stopDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

      // TIME columns are read with getTime and all other types as timestamps; the calendar
      // argument gives the zone the driver uses for zone-less values.
      if (statField.getType() == FieldType.TIME) {
        Time minTime = rs.getTime(DS_STATS_MIN, startDate);
        if (minTime != null) {
          startDate.setTime(minTime);
        }
        Time maxTime = rs.getTime(DS_STATS_MAX, stopDate);
        if (maxTime != null) {
          stopDate.setTime(maxTime);
        }
      } else {
        Timestamp minTimestamp = rs.getTimestamp(DS_STATS_MIN, startDate);
        if (minTimestamp != null) {
          startDate.setTime(minTimestamp);
        }
        Timestamp maxTimestamp = rs.getTimestamp(DS_STATS_MAX, stopDate);
        if (maxTimestamp != null) {
          stopDate.setTime(maxTimestamp);
        }
      }

      rs.close();
      // Only the start is aligned to the grain; the stop date keeps the raw maximum.
      setStartDateForTimeGrain(intervalType, startDate);
      // A quarter is returned as a MONTH interval with three times the step, so QUARTER with step
      // 2 becomes MONTH with step 6, starting at the quarter's first month.
      return new TimeIntervalJDBC(intervalType == TimeIntervalType.QUARTER ? TimeIntervalType.MONTH : intervalType,
              startDate, stopDate, (intervalType == TimeIntervalType.QUARTER ? step * 3 : step));
    }, cancellationService);
  }

  /**
   * Returns the calendar produced by commons-lang DateUtils.truncate. WEEK only drops the time of
   * day and QUARTER only goes to the month start, while DECADE and larger types go to January 1 of
   * the same year. Any other type throws.
   */
  public static Calendar getTruncated(Calendar calendar, TimeIntervalJDBC interval) {
    switch (interval.getIntervalType()) {
      case SECOND:
        calendar = DateUtils.truncate(calendar, Calendar.SECOND);
        break;
      case MINUTE:
        calendar = DateUtils.truncate(calendar, Calendar.MINUTE);
        break;
      case HOUR:
        calendar = DateUtils.truncate(calendar, Calendar.HOUR);
        break;
      case DAY:
      case WEEK:
        calendar = DateUtils.truncate(calendar, Calendar.DATE);
        break;
      case MONTH:
      case QUARTER:
        calendar = DateUtils.truncate(calendar, Calendar.MONTH);
        break;
      case YEAR:
      case DECADE:
      case CENTURY:
      case MILLENNIUM:
        calendar = DateUtils.truncate(calendar, Calendar.YEAR);
        break;
      default:
        throw new IllegalStateException("invalid role type");
    }
    return calendar;
  }

  /**
   * Changes the given calendar in place and leaves types other than WEEK and QUARTER untouched.
   * WEEK sets the day to the calendar's first day of the week. QUARTER moves to day 1 of the
   * quarter's first month, so May 17 (MONTH 4) becomes April 1, because 4/3*3 = 3. The time of day
   * is kept.
   */
  public static void setStartDateForTimeGrain(TimeIntervalType intervalType, Calendar date) {
    if (intervalType == TimeIntervalType.WEEK) {
      date.set(Calendar.DAY_OF_WEEK, date.getFirstDayOfWeek());
    }
    if (intervalType == TimeIntervalType.QUARTER) {
      date.set(Calendar.DAY_OF_MONTH, 1);
      date.set(Calendar.MONTH, (date.get(Calendar.MONTH) / 3) * 3);
    }
  }

}
