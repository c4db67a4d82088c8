package com.esri.ads2.dialect.impl.postgresql.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.advancedCapabilities.esriTimeInterval;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.queries.impl.TimeSeriesBaseQuery;

import java.sql.Timestamp;

/**
 * A time series on PostgreSQL: the time from the start, truncated to the interval, to the end is
 * cut into intervals, and each interval returns its number "bucket", its bounds "low" and "high",
 * the statistics of the features whose time falls in it (null over none) and the group-by
 * values.
 */
public class TimeSeriesQuery extends TimeSeriesBaseQuery {

    public TimeSeriesQuery(FunctionDialect dialect, ITimeSeriesParameters parameters, IAbstractView view) {
        super(dialect, parameters, view);
    }

    /**
     * The interval as PostgreSQL writes it; a quarter is three months.
     */
    private String interval() {
        esriTimeInterval unit = parameters.getTimeSeriesType();
        return unit == esriTimeInterval.quarter ? "3 months" : "1 " + unit.name();
    }

    private SQLPart intervalValue() {
        return new CompoundExpression().append("CAST(").append(new ValueExpression("?", interval())).append("AS INTERVAL)");
    }

    @Override
    protected SQLPart high(SQLPart low) {
        return new CompoundExpression().append("(").append(low).append("+").append(intervalValue()).append(")");
    }

    /**
     * The intervals from generate_series.
     */
    @Override
    protected SQLPart buckets() {
        String unit = parameters.getTimeSeriesType() == esriTimeInterval.quarter ? "quarter" : parameters.getTimeSeriesType().name();
        return new CompoundExpression()
                .append("(SELECT generate_series(date_trunc(").append(new ValueExpression("?", unit)).append(",")
                .append(new ValueExpression("?", new Timestamp(parameters.getStartTime()))).append("),")
                .append(new ValueExpression("?", new Timestamp(parameters.getEndTime()))).append(",").append(intervalValue())
                .append(")").append(SQL.AS).append(qualifyUtil.qualify(LOW)).append(")").append(qualifyUtil.qualify(BUCKETS_ALIAS));
    }
}
