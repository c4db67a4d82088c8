/*
 * Finds the time span of a date or time field. queryTimeInterval reads the field's min and max
 * from a source query as UTC values. determineInterval aligns the start to the beginning of its
 * interval unit and packs both ends, in epoch seconds, into a TimeInterval with the step. A
 * quarter becomes a MONTH interval with three times the step.
 */
package com.esri.insights.connectors.postgresql.base;

import com.esri.insights.analysis.TimeseriesUtil;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.TimeInterval;
import com.esri.insights.api.TimeIntervalType;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.jdbc.SQLRunner;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.time.DateUtils;

public class TimeIntervalService {

    private static final String DS_STATS_MIN = "min";
    private static final String DS_STATS_MAX = "max";

    private final SQLRunner sqlRunner;

    public TimeIntervalService(SQLRunner sqlRunner) {
        this.sqlRunner = sqlRunner;
    }

    public TimeInterval queryTimeInterval(TimeIntervalType intervalType, PostgresField statField, String fromTable, CancellationService cancellationService, int step) {

        //alias the min/max columns
        String sql = StringTemplate.format("" +
                "SELECT min(${onField}) ${min}, max(${onField}) ${max} FROM (${fromTable}) a ")
                .put(DS_STATS_MIN, DS_STATS_MIN)
                .put(DS_STATS_MAX, DS_STATS_MAX)
                .put("fromTable", fromTable)
                .put("onField", IdentifierEnquoterPostgres.ENQUOTER.enquote(statField.getInternalName()))
                .build();

        return sqlRunner.query(sql, rs -> {

            // An aggregate without GROUP BY returns exactly one row, even on empty input, where
            // min and max are null. The calendars then keep the current time, so an empty source
            // gives both start and stop as now.
            rs.next();

            //read values in UTC
            Calendar startDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Calendar stopDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            //extract min + max value and set to calendar
            if (statField.getType() == FieldType.TIME) {
                Time min = rs.getTime(DS_STATS_MIN, startDate);
                if (min != null) {
                    startDate.setTime(min);
                }
                Time max = rs.getTime(DS_STATS_MAX, stopDate);
                if (max != null) {
                    stopDate.setTime(max);
                }
            } else {
                Timestamp min = rs.getTimestamp(DS_STATS_MIN, startDate);
                if (min != null) {
                    startDate.setTime(min);
                }
                Timestamp max = rs.getTimestamp(DS_STATS_MAX, stopDate);
                if (max != null) {
                    stopDate.setTime(max);
                }
            }

            return determineInterval(intervalType, startDate, stopDate, step);
        }, cancellationService);
    }

    /**
     * Determine the time interval from the given interval type, start and stop date, and step.
     */
    TimeInterval determineInterval(TimeIntervalType intervalType, Calendar startDate, Calendar stopDate, int step) {
        Date date = null;
        TimeIntervalType finalIntervalType = intervalType;

        // normalize the start value by truncating it to the containing unit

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
                date = DateUtils.truncate(startDate, Calendar.DAY_OF_MONTH).getTime();
                break;

            // Truncates to the day, then sets DAY_OF_WEEK to the calendar's first day of week,
            // which comes from the default locale, landing on the start of that week.
            case WEEK:
                Calendar minWeek = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                minWeek.setTime(DateUtils.truncate(startDate, Calendar.DATE).getTime());
                minWeek.set(Calendar.DAY_OF_WEEK, minWeek.getFirstDayOfWeek());
                date = minWeek.getTime();
                break;

            case MONTH:
                date = DateUtils.truncate(startDate, Calendar.MONTH).getTime();
                break;

            case QUARTER:
                date = TimeseriesUtil.getBeginningOfQuarter(startDate);
                // a quarter is three months
                step = 3 * step;
                // Quarters now runs on a MONTH resolution, not a QUARTER resolution
                finalIntervalType = TimeIntervalType.MONTH;
                break;

            case YEAR:
                date = DateUtils.truncate(startDate, Calendar.YEAR).getTime();
                break;

            // DECADE, CENTURY, MILLENNIUM are treated as a year.
            case DECADE:
            // The type stays DECADE, CENTURY or MILLENNIUM and the step is unchanged; only the
            // start is aligned to a year.
            case CENTURY:
            case MILLENNIUM:
                date = DateUtils.truncate(startDate, Calendar.YEAR).getTime();
                break;

            default:
                throw new NotImplementedException("intervalType not implemented.");
        }

        // TimeInterval takes epoch seconds
        long norm = 1000L;
        // Only the start is truncated; the stop keeps its exact time and is floored to whole
        // seconds. Example: with HOUR, a start of 3,725,000 ms truncates to 3,600,000 ms and
        // becomes 3600, while a stop of 7,199,999 ms becomes 7199.
        Long startMilliseconds = date.getTime(); // UTC
        Long stopSeconds = (stopDate.getTime().getTime()) / norm; // UTC time in seconds
        return new TimeInterval(finalIntervalType, startMilliseconds / norm, stopSeconds, step);
    }
}
