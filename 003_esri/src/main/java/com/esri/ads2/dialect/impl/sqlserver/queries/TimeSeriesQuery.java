/*
 * The date part and step, chosen once in the constructor, drive every bound. The bucket list's
 * anchor is the truncated start, each recursion adds one step, and each bucket's high is its low
 * plus one step, so a high equals the next bucket's low.
 */
package com.esri.ads2.dialect.impl.sqlserver.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.advancedCapabilities.esriTimeInterval;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.queries.impl.TimeSeriesBaseQuery;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

/**
 * A time series on SQL Server: a recursive common table expression steps by the interval from the
 * start to the end, and each interval returns its number "bucket", its bounds "low" and "high",
 * the statistics of the features whose time falls in it (null over none) and the group-by
 * values. Intervals of a minute or longer start at a whole interval.
 */
public class TimeSeriesQuery extends TimeSeriesBaseQuery {

    private final String datePart;
    private final int step;

    public TimeSeriesQuery(FunctionDialect dialect, ITimeSeriesParameters parameters, IAbstractView view) {
        super(dialect, parameters, view);
        esriTimeInterval interval = parameters.getTimeSeriesType();
        // Intervals that DATEADD has no date part for are counted in years with a larger step, so
        // a decade is DATEADD(year, 10, t). Any other interval's name is used as the date part
        // itself.
        switch (interval) {
            case microseconds:
                datePart = "microsecond";
                step = 1;
                break;
            case milliseconds:
                datePart = "millisecond";
                step = 1;
                break;
            case decade:
                datePart = "year";
                step = 10;
                break;
            case century:
                datePart = "year";
                step = 100;
                break;
            case millennium:
                datePart = "year";
                step = 1000;
                break;
            default:
                datePart = interval.name();
                step = 1;
        }
    }

    private SQLPart next(SQLPart time) {
        return new CompoundExpression().append("DATEADD(" + datePart + ",").append(String.valueOf(step)).append(",").append(time).append(")");
    }

    private SQLPart start() {
        // DATETIME2 keeps the fractional seconds that microsecond and millisecond steps need.
        SQLPart start = new CompoundExpression().append("CAST(").append(new ValueExpression("?", new Timestamp(parameters.getStartTime())))
                .append("AS DATETIME2)");
        switch (parameters.getTimeSeriesType()) {
            // These are left untruncated. DATEDIFF returns an int, and truncating by seconds would
            // overflow it, because more seconds have passed since base date 0 than an int holds.
            case microseconds:
            case milliseconds:
            case second:
                return start;
            default:
                String unit = step == 1 ? datePart : "year";
                // Counts whole units from base date 0 and adds them back, dropping the remainder:
                // with hours, a start of 10:47:12 becomes 10:00:00. Decades and longer truncate
                // only to the year.
                return new CompoundExpression().append("DATEADD(" + unit + ", DATEDIFF(" + unit + ", 0,").append(start).append("), 0)");
        }
    }

    @Override
    protected List<SQLPart> withs() {
        SQLPart low = new Expression(LOW);
        // The anchor is the start, and each recursion adds a step while the result is at most the
        // end: hourly from 10:00 to 12:30 gives lows of 10:00, 11:00 and 12:00.
        return Collections.singletonList(new CompoundExpression().append(BUCKETS_ALIAS + " (" + LOW + ")").append(SQL.AS).append("(")
                .append(SQL.SELECT).append(start())
                .append("UNION ALL").append(SQL.SELECT).append(next(low)).append(SQL.FROM).append(BUCKETS_ALIAS)
                .append(SQL.WHERE).append(next(low)).append("<=")
                .append(new ValueExpression("?", new Timestamp(parameters.getEndTime()))).append(")"));
    }

    @Override
    protected List<SQLPart> footers() {
        // MAXRECURSION 0 lifts the default limit of 100 recursion levels; without it, a series of
        // more than 101 buckets fails.
        return Collections.singletonList(new Expression("OPTION (MAXRECURSION 0)"));
    }

    @Override
    protected SQLPart high(SQLPart low) {
        return next(low);
    }

    @Override
    protected SQLPart buckets() {
        return new Expression(BUCKETS_ALIAS);
    }
}
