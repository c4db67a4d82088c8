package com.esri.ads2.dialect.impl.hana.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.queries.impl.TimeSeriesBaseQuery;

import java.sql.Timestamp;
import java.util.List;

/**
 * A time series on SAP HANA: SERIES_GENERATE_TIMESTAMP cuts the time from the start, rounded
 * down to the interval, to the end into intervals, and each interval returns its number "bucket",
 * its bounds "low" and "high", the statistics of the features whose time falls in it (null over
 * none) and the group-by values.
 */
public class TimeSeriesQuery extends TimeSeriesBaseQuery {

    public TimeSeriesQuery(FunctionDialect dialect, ITimeSeriesParameters parameters, IAbstractView view) {
        super(dialect, parameters, view);
    }

    /**
     * The interval as a HANA series increment.
     */
    private String increment() {
        switch (parameters.getTimeSeriesType()) {
            case microseconds:
                return "INTERVAL 0.000001 SECOND";
            case milliseconds:
                return "INTERVAL 0.001 SECOND";
            case week:
                return "INTERVAL 7 DAY";
            case quarter:
                return "INTERVAL 3 MONTH";
            case decade:
                return "INTERVAL 10 YEAR";
            case century:
                return "INTERVAL 100 YEAR";
            case millennium:
                return "INTERVAL 1000 YEAR";
            default:
                return "INTERVAL 1 " + parameters.getTimeSeriesType().name().toUpperCase();
        }
    }

    @Override
    protected SQLPart high(SQLPart low) {
        return qualifyUtil.qualify(BUCKETS_ALIAS, HIGH);
    }

    @Override
    protected SQLPart buckets() {
        return new CompoundExpression()
                .append("(SELECT GENERATED_PERIOD_START").append(SQL.AS).append(qualifyUtil.qualify(LOW)).append(SQL.COMMA)
                .append("GENERATED_PERIOD_END").append(SQL.AS).append(qualifyUtil.qualify(HIGH))
                .append("FROM SERIES_GENERATE_TIMESTAMP('" + increment() + "', SERIES_ROUND(")
                .append(new ValueExpression("?", new Timestamp(parameters.getStartTime())))
                .append(", '" + increment() + "', ROUND_DOWN),").append(new ValueExpression("?", new Timestamp(parameters.getEndTime())))
                .append("))").append(qualifyUtil.qualify(BUCKETS_ALIAS));
    }

    /**
     * The bounds of the interval are grouped by both.
     */
    @Override
    public List<SQLPart> groupBys() {
        List<SQLPart> groupBys = super.groupBys();
        groupBys.add(1, qualifyUtil.qualify(BUCKETS_ALIAS, HIGH));
        return groupBys;
    }
}
