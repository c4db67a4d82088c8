/*
 * Measures the time span of one date or time field over a query and returns it as a TimeInterval
 * in epoch seconds. queryTimeInterval wraps the given query in a SELECT of min and max and reads
 * both values as UTC calendars. It then calls determineInterval, which moves the start back to the
 * beginning of the chosen interval unit. getStep separately builds a unit-and-count text for an
 * interval type.
 */
package com.esri.insights.sqlserver;

import com.esri.insights.analysis.TimeseriesUtil;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.TimeInterval;
import com.esri.insights.api.TimeIntervalType;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.time.DateUtils;

public class TimeIntervalService {
    /**
     * 86,400,000 ms minus 1000 gives 86,399,000, the last whole second of a day. It is used as the
     * stop when a TIME field has no maximum.
     */
    private static final int MAX_TIME = (int) TimeUnit.HOURS.toMillis(24) - 1000;
    private static final String DS_STATS_MIN = "min";
    private static final String DS_STATS_MAX = "max";

    /**
     * DECADE, CENTURY and MILLENNIUM only truncate to the year. WEEK and QUARTER have no entry
     * because determineInterval handles them separately.
     */
    private static final Map<TimeIntervalType, Integer> truncateUnits = Map.of(
            TimeIntervalType.SECOND, Calendar.SECOND,
            TimeIntervalType.MINUTE, Calendar.MINUTE,
            TimeIntervalType.HOUR, Calendar.HOUR,
            TimeIntervalType.DAY, Calendar.DATE,
            TimeIntervalType.MONTH, Calendar.MONTH,
            TimeIntervalType.YEAR, Calendar.YEAR,
            TimeIntervalType.DECADE, Calendar.YEAR,
            TimeIntervalType.CENTURY, Calendar.YEAR,
            TimeIntervalType.MILLENNIUM, Calendar.YEAR
    );

    private final SQLServerSQLRunner sqlRunner;

    public TimeIntervalService(SQLServerSQLRunner sqlRunner) {
        this.sqlRunner = sqlRunner;
    }

    public TimeInterval queryTimeInterval(TimeIntervalType intervalType, SqlServerField statField, QuerySpecification fromQuerySpecification, CancellationService cancellationService) {

        String fromTable = fromQuerySpecification.getTableSource();

        String sql = StringTemplate.format("SELECT min(${onField}) ${min}, max(${onField}) ${max} FROM (${fromTable}) a ")
                .put("min", DS_STATS_MIN)
                .put("max", DS_STATS_MAX)
                .put("fromTable", fromTable)
                .put("onField",IdentifierEnquoterMSSQL.ENQUOTER.enquote(statField.getInternalName()))
                .build();

        QuerySpecification newQuerySpecification = QuerySpecification.newInstance(sql, fromQuerySpecification);

        return sqlRunner.query(newQuerySpecification, rs -> {
            rs.next();

            // Both calendars start at the current time in UTC, so a null minimum or maximum of a
            // date field leaves that current time in place.
            Calendar startDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Calendar stopDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            if (statField.getType() == FieldType.TIME) {
                // A TIME field whose minimum and maximum are null falls back to a start at epoch 0
                // and a stop of MAX_TIME, so the span covers a whole day.
                if (rs.getTime(DS_STATS_MIN) != null)
                    startDate.setTime(rs.getTime(DS_STATS_MIN, startDate));
                else
                    startDate.setTime(new Timestamp(0));

                if (rs.getTime(DS_STATS_MAX) != null)
                    stopDate.setTime(rs.getTime(DS_STATS_MAX, startDate));
                else
                    stopDate.setTime(new Timestamp(TimeIntervalService.MAX_TIME));
            }
            else {
                if (rs.getTimestamp(DS_STATS_MIN) != null)
                    startDate.setTime(rs.getTimestamp(DS_STATS_MIN, startDate));
                if (rs.getTimestamp(DS_STATS_MAX) != null)
                    stopDate.setTime(rs.getTimestamp(DS_STATS_MAX, startDate));
            }

            rs.close();
            return determineInterval(intervalType, startDate, stopDate);
        }, cancellationService);
    }

    /**
     * MONTH with step 6 gives "month, 6", and QUARTER with step 2 also gives "month, 6". DECADE,
     * CENTURY and MILLENNIUM ignore inStep and use 10, 100 or 1000 years. A type with no case here
     * returns an empty string.
     */
    public static String getStep(TimeIntervalType intervalType, int inStep) {

        String retVal = "";

        switch (intervalType) {
            case SECOND:
                retVal = "second, " + inStep;
                break;
            case MINUTE:
                retVal = "minute, " + inStep;
                break;
            case HOUR:
                retVal = "hour, " + inStep;
                break;
            case DAY:
                retVal = "day, " + inStep;
                break;
            case WEEK:
                retVal = "week, " + inStep;
                break;
            case MONTH:
                retVal = "month, " + inStep;
                break;
            case QUARTER:
                retVal = "month, " + (3 * inStep);
                break;
            case YEAR:
                retVal = "year, " + inStep;
                break;
            case DECADE:
                retVal = "year, 10";
                break;
            case CENTURY:
                retVal = "year, 100";
                break;
            case MILLENNIUM:
                retVal = "year, 1000";
                break;
        }

        return retVal;
    }

    TimeInterval determineInterval(TimeIntervalType intervalType, Calendar startDate, Calendar stopDate) {

        Date date = null;

        // The start is truncated to its day and then moved to the first day of that week, as set
        // by the calendar's default locale, so it can fall before startDate.
        if (intervalType == TimeIntervalType.WEEK) {
            Calendar minWeek = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            minWeek.setTime(DateUtils.truncate(startDate, Calendar.DATE).getTime());
            minWeek.set(Calendar.DAY_OF_WEEK, minWeek.getFirstDayOfWeek());
            date = minWeek.getTime();
        }
        else if (intervalType == TimeIntervalType.QUARTER) {
            date = TimeseriesUtil.getBeginningOfQuarter(startDate);
        }
        else if (truncateUnits.containsKey(intervalType))
            date = DateUtils.truncate(startDate, truncateUnits.get(intervalType)).getTime();
        else {
            throw new NotImplementedException("intervalType not implemented.");
        }

        // Integer division turns both ends into whole seconds and drops the milliseconds: a start
        // of 90,500 ms becomes 90, and a stop of 179,999 ms becomes 179.
        long norm = 1000L;
        Long startMilliseconds = date.getTime();
        Long stopSeconds = stopDate.getTime().getTime() / norm;
        return new TimeInterval(intervalType, startMilliseconds / norm, stopSeconds);

    }
}
