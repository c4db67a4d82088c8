/*
 * Finds the time range of a date, timestamp or time column, and turns interval types into HANA SQL
 * INTERVAL literals. queryTimeInterval runs a MIN/MAX query over a caller-supplied subquery and
 * reads the two values into UTC calendars. It passes them to determineInterval, which aligns the
 * start to the interval boundary and returns both ends as epoch seconds. getStep does not touch
 * the database and builds an INTERVAL literal from an interval type and a step count.
 */
package com.esri.insights.saphana;

import com.esri.insights.analysis.TimeseriesUtil;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.TimeInterval;
import com.esri.insights.api.TimeIntervalType;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.time.DateUtils;

public class HanaTimeIntervalService {
  
  /**
   * Aliases for the MIN and MAX results; the result-set lambda reads the values back by these same
   * names.
   */
  private static final String DS_STATS_MIN = "min";
  private static final String DS_STATS_MAX = "max";

  private final HanaSQLRunner hanaRunner;

  public HanaTimeIntervalService(HanaSQLRunner hanaRunner) {
    this.hanaRunner = hanaRunner;
  }

  /**
   * fromTable is pasted into the FROM clause inside parentheses without quoting, so it has to be
   * SQL text that is valid as a subquery; only the field name is enquoted. Rows where the field is
   * NULL or equals the empty string are left out of MIN and MAX.
   */
  public TimeInterval queryTimeInterval(final TimeIntervalType intervalType, final HanaField statField, final String fromTable,
      CancellationService cancellationService) {
    final String sql = StringTemplate.format(
        "SELECT MIN(${onField}) ${min}," +
            "MAX(${onField}) ${max}" +
        "FROM (${fromTable}) " +
        "WHERE (${onField} IS NOT NULL and ${onField} != '')")//
            .put("min", IdentifierEnquoterHANA.ENQUOTER.enquote(DS_STATS_MIN))//
            .put("max", IdentifierEnquoterHANA.ENQUOTER.enquote(DS_STATS_MAX))//
            .put("fromTable", fromTable)//
            .put("onField", IdentifierEnquoterHANA.ENQUOTER.enquote(statField.getInternalName()))//
        .build();
    

    return hanaRunner.query(sql, rs -> {
      // An aggregate without GROUP BY returns exactly one row, so next() is not checked. When
      // every value was excluded, MIN and MAX come back NULL.
      rs.next();

      // Both calendars start at the current instant in UTC, so a NULL MIN or MAX leaves that end
      // at now.
      Calendar startDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      Calendar stopDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

      // TIME values keep only the time of day, and fractions of a second are dropped. The seconds
      // since midnight times 1000 become milliseconds after the epoch: 13:30:00 gives 48,600 s, so
      // 48,600,000 ms, which is 13:30 UTC on the epoch day.
      if (statField.getType() == FieldType.TIME) {
        if (rs.getTime(DS_STATS_MIN) != null) {
          startDate.setTime(new Time(rs.getTime(DS_STATS_MIN).toLocalTime().toSecondOfDay()*1000L));
        }
        if (rs.getTime(DS_STATS_MAX) != null) {
          stopDate.setTime(new Time(rs.getTime(DS_STATS_MAX).toLocalTime().toSecondOfDay()*1000L));
        }
      } else {
        // Passing the UTC calendar makes the driver read a timestamp without zone information as
        // UTC rather than in the JVM default zone.
        Timestamp min = rs.getTimestamp(DS_STATS_MIN, startDate);
        if (min != null) {
          startDate.setTime(min);
        }
        Timestamp max = rs.getTimestamp(DS_STATS_MAX, stopDate);
        if (max != null) {
          stopDate.setTime(max);
        }
      }
      rs.close();

      return determineInterval(intervalType, startDate, stopDate);

    }, cancellationService);
  }

  /**
   * Only the start is aligned; the stop keeps its precision down to the second. Both ends become
   * epoch seconds by integer division. For example, with MINUTE a start of 13:30:45.500 on the
   * epoch day becomes 13:30:00, which is 48,600 seconds.
   */
  TimeInterval determineInterval(TimeIntervalType intervalType, Calendar startDate, Calendar stopDate) {
    Date date = null;
    switch (intervalType) {
      case SECOND:
        date = DateUtils.truncate(startDate, Calendar.SECOND).getTime();
        break;
      case MINUTE:
        date = DateUtils.truncate(startDate, Calendar.MINUTE).getTime();
        break;
      case HOUR:
        date = DateUtils.truncate(startDate, Calendar.HOUR).getTime();
        break;
      case DAY:
        date = DateUtils.truncate(startDate, Calendar.DATE).getTime();
        break;
      case WEEK:
        // Truncates to midnight, then moves to the first day of the same week. The first day
        // depends on the default locale used by Calendar.getInstance.
        final Calendar min_of_week = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        min_of_week.setTime(DateUtils.truncate(startDate, Calendar.DATE).getTime());
        min_of_week.set(Calendar.DAY_OF_WEEK, min_of_week.getFirstDayOfWeek());
        date = min_of_week.getTime();
        break;
      case MONTH:
        date = DateUtils.truncate(startDate, Calendar.MONTH).getTime();
        break;
      // The start comes from TimeseriesUtil, and the returned type is switched to MONTH, so a
      // QUARTER request yields a MONTH interval.
      case QUARTER:
        date = TimeseriesUtil.getBeginningOfQuarter(startDate);
        intervalType = TimeIntervalType.MONTH;
        break;
      case YEAR:
        date = DateUtils.truncate(startDate, Calendar.YEAR).getTime();
        break;
      // DECADE, CENTURY and MILLENNIUM align only to the start of the year, not to a multiple of
      // 10, 100 or 1000 years.
      case DECADE:
        date = DateUtils.truncate(startDate, Calendar.YEAR).getTime();
        break;
      case CENTURY:
        date = DateUtils.truncate(startDate, Calendar.YEAR).getTime();
        break;
      case MILLENNIUM:
        date = DateUtils.truncate(startDate, Calendar.YEAR).getTime();
        break;

      // Any type not listed above throws here, including MICROSECONDS and MILLISECONDS, which
      // getStep does accept.
      default:
        throw new NotImplementedException("intervalType not implemented.");

    }
    final long norm = 1000L;
    Long startMilliseconds = date.getTime();
    Long stopSeconds = stopDate.getTime().getTime() / 1000L;
    return new TimeInterval(intervalType, startMilliseconds / norm, stopSeconds);
    
  }
  
  /**
   * WEEK is expressed in days and QUARTER in months: WEEK with step 2 gives INTERVAL 14 DAY, and
   * QUARTER with step 1 gives INTERVAL 3 MONTH. DECADE, CENTURY, MILLENNIUM and the sub-second
   * types ignore step, and any unlisted type returns an empty string.
   */
  public static String getStep(TimeIntervalType intervalType, int step) {
    String retVal = "";
    switch (intervalType) {
      case SECOND:
        retVal = getStepString("SECOND", step);
        break;
      case MINUTE:
        retVal = getStepString("MINUTE", step);
        break;
      case HOUR:
        retVal = getStepString("HOUR", step);
        break;
      case DAY:
        retVal = getStepString("DAY", step);
        break;
      case WEEK:
        retVal = getStepString("DAY", step * 7);
        break;
      case MONTH:
        retVal = getStepString("MONTH", step);
        break;
      case QUARTER:
        retVal = getStepString("MONTH", 3 * step);
        break;
      case YEAR:
        retVal = getStepString("YEAR", step);
        break;
      case DECADE:
        retVal = "INTERVAL 10 YEAR";
        break;
      case CENTURY:
        retVal = "INTERVAL 100 YEAR";
        break;
      case MILLENNIUM:
        retVal = "INTERVAL 1000 YEAR";
        break;
      case MICROSECONDS:
        retVal = "INTERVAL 0.000001 SECOND"; 
        break;
      case MILLISECONDS:
        retVal = "INTERVAL 0.001 SECOND"; 
        break;
      default:
        break;
    }

    return retVal;
  }

  private static String getStepString(String intervalType, int step) {
    return "INTERVAL " + step + " " + intervalType;
  }
}
