/*
 * Converts between epoch-millisecond timestamps and calendar steps in UTC. getTimeIntervalType
 * classifies the gap between two timestamps using day-truncated calendar arithmetic.
 * getNextTimestamp advances a timestamp by a number of interval units, and getBeginningOfQuarter
 * moves a date back to the first day of its quarter. Both timestamp methods read milliseconds as a
 * UTC LocalDateTime at whole-second precision, and outside MILLISECONDS they convert back through
 * toEpochMilliseconds.
 */
package com.esri.insights.analysis;

import com.esri.insights.api.TimeIntervalType;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Timeseries utilities.
 */
public class TimeseriesUtil {

    private TimeseriesUtil() {
    }

    /**
     * Given two timestamps, determine the interval (separation) between them.
     */
    public static TimeIntervalType getTimeIntervalType(long prevTimestamp, long nextTimestamp) {

        // Both timestamps are truncated to midnight UTC, so only calendar days are compared; a
        // 23:00 timestamp and a 01:00 timestamp on the next day count as one DAY apart.
        LocalDateTime prev = LocalDateTime.ofEpochSecond(prevTimestamp / 1000, 0, ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS);
        LocalDateTime next = LocalDateTime.ofEpochSecond(nextTimestamp / 1000, 0, ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS);

        // Candidates are tested from shortest to longest and the first exact match wins.
        // plusMonths clamps to the month end, so Jan 31 followed by Feb 28 of a non-leap year is
        // classified as MONTH.
        boolean matches = prev.plusDays(1).equals(next);
        if (matches) {
            return TimeIntervalType.DAY;
        }

        matches = prev.plusDays(7).equals(next);
        if (matches) {
            return TimeIntervalType.WEEK;
        }

        matches = prev.plusMonths(1).equals(next);
        if (matches) {
            return TimeIntervalType.MONTH;
        }

        matches = prev.plusMonths(3).equals(next);
        if (matches) {
            return TimeIntervalType.QUARTER;
        }

        matches = prev.plusYears(1).equals(next);
        if (matches) {
            return TimeIntervalType.YEAR;
        }

        // Any other gap ends here, including equal timestamps or a next timestamp earlier than the
        // previous one.
        throw new UnsupportedOperationException(String.format("Unsupported interval in STL: (%s) - (%s)",
                prevTimestamp,
                nextTimestamp));
    }

    /**
     * Given an existing timestamp and an interval (separation), increment the timestamp.
     */
    public static long getNextTimestamp(long timestamp, TimeIntervalType intervalType) {

        return getNextTimestamp(timestamp, intervalType, 1);
    }

    /**
     * Given an existing timestamp and an interval (separation), increment the timestamp `steps` number of times.
     */
    public static long getNextTimestamp(long timestamp, TimeIntervalType intervalType, int steps) {

        long next;
        // The division drops the millisecond part, so for every unit but MILLISECONDS the result
        // is a whole second in UTC; for example, 1500 ms advanced one SECOND gives 2000.
        LocalDateTime prev = LocalDateTime.ofEpochSecond(timestamp / 1000, 0, ZoneOffset.UTC);
        switch (intervalType) {
            case MILLISECONDS:
                // Plain millisecond arithmetic on the input, which keeps its sub-second part.
                next = timestamp + steps;
                break;
            case SECOND:
                next = toEpochMilliseconds(prev.plusSeconds(steps));
                break;
            case MINUTE:
                next = toEpochMilliseconds(prev.plusMinutes(steps));
                break;
            case HOUR:
                next = toEpochMilliseconds(prev.plusHours(steps));
                break;
            case DAY:
                next = toEpochMilliseconds(prev.plusDays(steps));
                break;
            case WEEK:
                next = toEpochMilliseconds(prev.plusWeeks(steps));
                break;
            case MONTH:
                next = toEpochMilliseconds(prev.plusMonths(steps));
                break;
            case QUARTER:
                // The long multiplier keeps 3 * steps from overflowing int before plusMonths;
                // DECADE, CENTURY and MILLENNIUM do the same with years.
                next = toEpochMilliseconds(prev.plusMonths(3L * steps));
                break;
            case YEAR:
                next = toEpochMilliseconds(prev.plusYears(steps));
                break;
            case DECADE:
                next = toEpochMilliseconds(prev.plusYears(10L * steps));
                break;
            case CENTURY:
                next = toEpochMilliseconds(prev.plusYears(100L * steps));
                break;
            case MILLENNIUM:
                next = toEpochMilliseconds(prev.plusYears(1000L * steps));
                break;
            default:
                throw new UnsupportedOperationException(String.format(
                        "Unsupported intervalType: %s in getNextTimestamp().",
                        intervalType.valueOf()));
        }
        return next;
    }

    /**
     * Find the beginning of the quarter corresponding to "date".
     */
    public static Date getBeginningOfQuarter(Calendar date) {

        Calendar qt = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        qt.setTime(date.getTime());
        // Integer division maps each zero-based month to the first month of its quarter: May (4)
        // gives 4 / 3 * 3 = 3, which is April.
        qt.set(Calendar.MONTH, date.get(Calendar.MONTH) / 3 * 3);
        qt.set(Calendar.DAY_OF_MONTH, 1);
        return qt.getTime();
    }

    /**
     * Reads the LocalDateTime as UTC, the inverse of the ofEpochSecond(..., ZoneOffset.UTC)
     * conversions above, then scales seconds to milliseconds.
     */
    private static long toEpochMilliseconds(LocalDateTime dateTime) {

        return dateTime.toEpochSecond(ZoneOffset.UTC) * 1000;
    }
}
