/*
 * Finds the earliest and latest values of a date field in a subquery and builds a TimeInterval
 * from them, with the start aligned down to the boundary of the requested interval. It also builds
 * Oracle SQL fragments for bucket steps (ANSI INTERVAL literals, or
 * NUMTODSINTERVAL/NUMTOYMINTERVAL calls) and for TRUNC expressions. queryTimeInterval runs one
 * statement through the injected OracleRunner and hands the two UTC calendars to
 * determineInterval. The static helpers only build strings and share no state.
 */
package com.esri.insights.oracle.services;

import com.esri.insights.analysis.TimeseriesUtil;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.TimeInterval;
import com.esri.insights.api.TimeIntervalType;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.db.OracleRunner;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.time.DateUtils;

public class OracleTimeIntervalService {

  /**
   * These aliases label the SELECT columns and are also the labels getTimestamp reads back, so the
   * two uses must stay identical.
   */
  private static final String DS_STATS_MIN = "min";

  private static final String DS_STATS_MAX = "max";

  private final OracleRunner sqlRunner;

  public OracleTimeIntervalService(OracleRunner sqlRunner) {
    this.sqlRunner = sqlRunner;
  }

  /**
   * Query the time interval.
   *
   * @param intervalType       the time intervalType type, like DAY or HOUR.
   * @param statFieldName      the name of the date field
   * @param fromTable          the name of the table in from clause
   * @param params             list of parameters to query
   * @param cancellationService the cancellation service
   * @return the time interval
   */
  public TimeInterval queryTimeInterval(TimeIntervalType intervalType,
                                        String statFieldName,
                                        String fromTable,
                                        List<Object> params,
                                        CancellationService cancellationService) {

    // Only the field name is enquoted; fromTable is placed verbatim inside parentheses as a
    // derived table, so callers pass a full SELECT whose placeholders are bound from params.
    String sql = StringTemplate
      .format(
        "SELECT min(${onField}) ${min}, max(${onField}) ${max} FROM (${fromTable}) a ")
      .put("min", DS_STATS_MIN)
      .put("max", DS_STATS_MAX)
      .put("fromTable", fromTable)
      .put("onField", IdentifierEnquoterOracle.ENQUOTER.enquote(statFieldName))
      .build();

    return sqlRunner.query(sql, params, rs -> {
      // An aggregate query with no GROUP BY yields exactly one row even when the source is empty,
      // in which case min and max come back as SQL NULL.
      rs.next();

      // Passing a UTC calendar makes the JDBC driver read the stored timestamp as UTC. When the
      // value is NULL the calendar keeps the current time, so start and stop both fall back to
      // "now".
      Calendar startDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      Timestamp min = rs.getTimestamp(DS_STATS_MIN, startDate);
      if (min != null) {
        startDate.setTime(min);
      }

      Calendar stopDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      Timestamp max = rs.getTimestamp(DS_STATS_MAX, stopDate);
      if (max != null) {
        stopDate.setTime(max);
      }

      rs.close();

      return determineInterval(intervalType, startDate, stopDate);
    }, cancellationService);
  }

  /**
   * Aligns only the start to the interval boundary; the stop is kept as read. Both are returned as
   * epoch seconds. For example, with HOUR a start of 10:37:15 becomes 10:00:00.
   */
  TimeInterval determineInterval(TimeIntervalType intervalType, Calendar startDate, Calendar stopDate) {
    Date date = null;

    TimeIntervalType finalIntervalType = intervalType;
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

      // Truncates to midnight, then moves to the calendar's first day of the week, which comes
      // from the default locale. Setting DAY_OF_WEEK stays within the same week, so a Wednesday
      // start moves back to that week's Sunday when Sunday is the first day.
      case WEEK:
        Calendar minWeek = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        minWeek.setTime(DateUtils.truncate(startDate, Calendar.DATE).getTime());
        minWeek.set(Calendar.DAY_OF_WEEK,
          minWeek.getFirstDayOfWeek());
        date = minWeek.getTime();
        break;

      case MONTH:
        date = DateUtils.truncate(startDate, Calendar.MONTH).getTime();
        break;

      case QUARTER:
        date = TimeseriesUtil.getBeginningOfQuarter(startDate);
        // The start is the quarter's first month, but the interval is reported as MONTH, so
        // callers see month-typed intervals for quarter requests.
        finalIntervalType = TimeIntervalType.MONTH;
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

      default:
        throw new NotImplementedException("intervalType not implemented.");
    }

    // Despite the name, both values are epoch seconds; integer division drops the milliseconds, so
    // 1999 ms gives 1.
    Long startMilliseconds = date.getTime() / 1000;
    Long stopSeconds = stopDate.getTime().getTime() / 1000;

    return new TimeInterval(finalIntervalType, startMilliseconds, stopSeconds);
  }

  /**
   * Returns an ANSI interval literal for one bucket. inStep scales every type from SECOND to YEAR;
   * for example WEEK with inStep 2 gives INTERVAL '14' DAY. DECADE, CENTURY and MILLENNIUM ignore
   * inStep. YEAR(3) and YEAR(4) widen the leading precision because Oracle's default of 2 digits
   * cannot hold 100 or 1000. An unmatched type yields "".
   */
  public static String getStep(TimeIntervalType intervalType, int inStep) {
    String retVal = "";

    switch (intervalType) {
      case SECOND:
        retVal = getStepString("SECOND(9,3)", inStep);
        break;
      case MINUTE:
        retVal = getStepString("MINUTE", inStep);
        break;
      case HOUR:
        retVal = getStepString("HOUR", inStep);
        break;
      case DAY:
        retVal = getStepString("DAY", inStep);
        break;
      case WEEK:
        retVal = getStepString("DAY", 7 * inStep);
        break;
      case MONTH:
        retVal = getStepString("MONTH", inStep);
        break;
      case QUARTER:
        retVal = getStepString("MONTH", 3 * inStep);
        break;
      case YEAR:
        retVal = getStepString("YEAR", inStep);
        break;
      case DECADE:
        retVal = getStepString("YEAR", 10);
        break;
      case CENTURY:
        retVal = getStepString("YEAR(3)", 100);
        break;
      case MILLENNIUM:
        retVal = getStepString("YEAR(4)", 1000);
        break;
      default:
        break;
    }

    return retVal;
  }

  /**
   * In MessageFormat, doubled single quotes print one literal quote. The # pattern avoids grouping
   * separators, so 1000 renders as 1000 rather than 1,000.
   */
  private static String getStepString(final String intervalType,
                                      final int step) {
    return MessageFormat.format("INTERVAL ''{0, number, #}'' {1}", step,
      intervalType);
  }

  /**
   * Builds a step expression scaled by a bucket number plus an offset. This happens in two passes:
   * MessageFormat fills in the function, count and unit and leaves the %1$s%2$s slots, then
   * String.format fills the bucket expression and the offset. Example: DAY, step 2, offset -1 and
   * a later bucket give NUMTODSINTERVAL(2*(<time_series.bucket>-1), 'day').
   */
  public static String getStep11g(TimeIntervalType intervalType,
                                  int offsetNumber,
                                  int step,
                                  boolean firstBucket) {
    String retVal = "";
    String offset;

    // Offset 0 adds nothing. A positive offset gets an explicit " + " (3 becomes " + 3"). A
    // negative one keeps its own minus sign (-2 stays "-2").
    offset = (offsetNumber == 0) ? "" : String.valueOf(offsetNumber);
    offset = (offsetNumber > 0) ? " + " + offset : offset;

    // For the first bucket the multiplier is the literal 1 instead of a reference to the bucket
    // column of the time_series row source.
    String bucketExpr = "1";
    if (!firstBucket) {
      bucketExpr = String.format("%s.%s", IdentifierEnquoterOracle.ENQUOTER.enquote("time_series"),
        IdentifierEnquoterOracle.ENQUOTER.enquote("bucket"));
    }

    switch (intervalType) {
      case SECOND:
        retVal = getStepString11g("NUMTODSINTERVAL", step, "second");
        break;
      case MINUTE:
        retVal = getStepString11g("NUMTODSINTERVAL", step, "minute");
        break;
      case HOUR:
        retVal = getStepString11g("NUMTODSINTERVAL", step, "hour");
        break;
      case DAY:
        retVal = getStepString11g("NUMTODSINTERVAL", step, "day");
        break;
      case WEEK:
        retVal = getStepString11g("NUMTODSINTERVAL", 7 * step, "day");
        break;
      case MONTH:
        retVal = getStepString11g("NUMTOYMINTERVAL", step, "month");
        break;
      case QUARTER:
        retVal = getStepString11g("NUMTOYMINTERVAL", 3 * step, "month");
        break;
      case YEAR:
        retVal = getStepString11g("NUMTOYMINTERVAL", step, "year");
        break;
      case DECADE:
        retVal = getStepString11g("NUMTOYMINTERVAL", 10, "year");
        break;
      case CENTURY:
        retVal = getStepString11g("NUMTOYMINTERVAL", 100, "year");
        break;
      case MILLENNIUM:
        retVal = getStepString11g("NUMTOYMINTERVAL", 1000, "year");
        break;
      default:
        break;
    }

    // When no case matched, retVal is "" and formatting it also yields "".
    return String.format(retVal, bucketExpr, offset);
  }

  private static String getStepString11g(final String functionName,
                                         final Integer inStep,
                                         final String intervalType) {
    return MessageFormat.format(
      "{0}({1, number, #}*(%1$s%2$s), ''{2}'')", functionName,
      inStep, intervalType);
  }

  /**
   * Maps each interval to the Oracle TRUNC format of its base unit. WEEK truncates only to the day
   * and QUARTER only to the month, and the larger spans only to the year, so grouping beyond those
   * units depends on the step expressions. SECOND returns the value untouched.
   */
  public static String getTruncated(TimeIntervalType intervalType, String value) {
    String retVal = "TRUNC(" + value;

    switch (intervalType) {
      case SECOND:
        retVal = value;
        break;
      case MINUTE:
        retVal = "TRUNC(" + value + ", 'MI')";
        break;
      case HOUR:
        retVal = "TRUNC(" + value + ", 'HH')";
        break;
      case DAY:
      case WEEK:
        retVal = "TRUNC(" + value + ")";
        break;
      case MONTH:
      case QUARTER:
        retVal = "TRUNC(" + value + ", 'MONTH')";
        break;
      case YEAR:
      case DECADE:
      case CENTURY:
      case MILLENNIUM:
        retVal = "TRUNC(" + value + ", 'YEAR')";
        break;
      default:
        break;
    }

    return retVal;
  }

}
