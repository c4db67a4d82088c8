package com.esri.ads2.dialect.impl.oracle.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.queries.impl.TimeSeriesBaseQuery;

import java.sql.Timestamp;

/**
 * A time series on Oracle: a hierarchical query over DUAL steps by the interval from the start,
 * truncated to the interval, to the end, and each interval returns its number "bucket", its bounds
 * "low" and "high", the statistics of the features whose time falls in it (null over none) and
 * the group-by values. Intervals of a month or longer step with ADD_MONTHS, shorter ones with day
 * and second intervals.
 */
public class TimeSeriesQuery extends TimeSeriesBaseQuery {

    public TimeSeriesQuery(FunctionDialect dialect, ITimeSeriesParameters parameters, IAbstractView view) {
        super(dialect, parameters, view);
    }

    /**
     * The number of months one interval spans; 0 for intervals shorter than a month.
     */
    private int months() {
        switch (parameters.getTimeSeriesType()) {
            case month:
                return 1;
            case quarter:
                return 3;
            case year:
                return 12;
            case decade:
                return 120;
            case century:
                return 1200;
            case millennium:
                return 12000;
            default:
                return 0;
        }
    }

    /**
     * The interval as an Oracle day-to-second interval, for intervals shorter than a month.
     */
    private String interval(String count) {
        switch (parameters.getTimeSeriesType()) {
            case microseconds:
                return "NUMTODSINTERVAL((" + count + ") / 1000000, 'SECOND')";
            case milliseconds:
                return "NUMTODSINTERVAL((" + count + ") / 1000, 'SECOND')";
            case second:
                return "NUMTODSINTERVAL(" + count + ", 'SECOND')";
            case minute:
                return "NUMTODSINTERVAL(" + count + ", 'MINUTE')";
            case hour:
                return "NUMTODSINTERVAL(" + count + ", 'HOUR')";
            case week:
                return "NUMTODSINTERVAL((" + count + ") * 7, 'DAY')";
            default:
                return "NUMTODSINTERVAL(" + count + ", 'DAY')";
        }
    }

    /**
     * The time that many intervals after the given one.
     */
    private SQLPart plus(SQLPart time, String count) {
        if (months() > 0) {
            return new CompoundExpression().append("ADD_MONTHS(").append(time).append(", (" + count + ") * " + months() + ")");
        }
        return new CompoundExpression().append("(").append(time).append("+ " + interval(count) + ")");
    }

    /**
     * The start, truncated to the interval where Oracle truncates to it.
     */
    private SQLPart start() {
        SQLPart start = new CompoundExpression().append("CAST(").append(new ValueExpression("?", new Timestamp(parameters.getStartTime())))
                .append("AS TIMESTAMP)");
        String format;
        switch (parameters.getTimeSeriesType()) {
            case minute:
                format = "MI";
                break;
            case hour:
                format = "HH";
                break;
            case day:
                format = "DD";
                break;
            case week:
                format = "IW";
                break;
            case month:
                format = "MM";
                break;
            case quarter:
                format = "Q";
                break;
            case year:
            case decade:
            case century:
            case millennium:
                format = "YYYY";
                break;
            default:
                return start;
        }
        return new CompoundExpression().append("CAST(TRUNC(").append(start).append(", '" + format + "') AS TIMESTAMP)");
    }

    @Override
    protected SQLPart high(SQLPart low) {
        return plus(low, "1");
    }

    @Override
    protected SQLPart buckets() {
        return new CompoundExpression()
                .append("(SELECT").append(plus(start(), "LEVEL - 1")).append(SQL.AS).append(qualifyUtil.qualify(LOW))
                .append("FROM DUAL CONNECT BY").append(plus(start(), "LEVEL - 1")).append("<=")
                .append(new ValueExpression("?", new Timestamp(parameters.getEndTime()))).append(")")
                .append(qualifyUtil.qualify(BUCKETS_ALIAS));
    }
}
