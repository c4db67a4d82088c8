package com.esri.ads2.dialect.impl.oracle.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.arcgis.FeatureLayerParameters;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.AdvancedStatsConfig;
import com.esri.ads2.queries.config.ViewQueryConfig;
import com.esri.ads2.queries.impl.AdvancedStatsBaseQuery;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * A time series on Oracle: a hierarchical query over DUAL steps by the interval from the start,
 * truncated to the interval, to the end, and each interval returns its number "bucket", its bounds
 * "low" and "high", the statistics of the features whose time falls in it (null over none) and
 * the group-by values. Intervals of a month or longer step with ADD_MONTHS, shorter ones with day
 * and second intervals.
 */
public class TimeSeriesQuery extends AbstractSelectQuery {

    private static final String BUCKETS_ALIAS = "Buckets";
    private static final String VALUES_ALIAS = "SeriesValues";
    private static final String VALUES_QUERY = "valuesQuery";
    private static final String LOW = "low";
    private static final String HIGH = "high";
    private static final String BUCKET = "bucket";

    private final ITimeSeriesParameters parameters;

    public TimeSeriesQuery(FunctionDialect dialect, ITimeSeriesParameters parameters, IAbstractView view) {
        super(dialect);
        this.parameters = parameters;
        Set<IField> fields = new LinkedHashSet<>();
        fields.add(parameters.getField());
        fields.addAll(parameters.getGroupByFields());
        parameters.getStatistics().forEach(s -> fields.add(s.getOnStatisticField()));
        List<IField> outFields = new ArrayList<>(fields);
        FeatureLayerParameters values = new FeatureLayerParameters() {
            @Override
            public List<IField> getOutFields() {
                return outFields;
            }

            @Override
            public Boolean isReturnGeometry() {
                return false;
            }
        };
        addChildSelectContext(VALUES_QUERY, new AdvancedStatsBaseQuery(new AdvancedStatsConfig(new ViewQueryConfig(dialect, view, values)) {
            @Override
            public List<SQLPart> columns(Function<IField, SQLPart> column) {
                List<SQLPart> columns = new ArrayList<>();
                outFields.forEach(f -> columns.add(as(column.apply(f), f.getName())));
                return columns;
            }
        }));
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
                return "NUMTODSINTERVAL(" + count + " / 1000000, 'SECOND')";
            case milliseconds:
                return "NUMTODSINTERVAL(" + count + " / 1000, 'SECOND')";
            case second:
                return "NUMTODSINTERVAL(" + count + ", 'SECOND')";
            case minute:
                return "NUMTODSINTERVAL(" + count + ", 'MINUTE')";
            case hour:
                return "NUMTODSINTERVAL(" + count + ", 'HOUR')";
            case week:
                return "NUMTODSINTERVAL(" + count + " * 7, 'DAY')";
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
    public List<SQLPart> columns() {
        List<SQLPart> columns = new ArrayList<>();
        SQLPart low = qualifyUtil.qualify(BUCKETS_ALIAS, LOW);
        columns.add(new CompoundExpression().append("DENSE_RANK() OVER (ORDER BY").append(low).append(")")
                .append(SQL.AS).append(qualifyUtil.qualify(BUCKET)));
        columns.add(new CompoundExpression().append(low).append(SQL.AS).append(qualifyUtil.qualify(LOW)));
        columns.add(new CompoundExpression().append(plus(low, "1")).append(SQL.AS).append(qualifyUtil.qualify(HIGH)));
        for (IOutStatistic statistic : parameters.getStatistics()) {
            columns.add(new CompoundExpression()
                    .append(dialect.getFunction(statistic.getStatisticType()).translate(
                            qualifyUtil.qualify(VALUES_ALIAS, statistic.getOnStatisticField().getName())))
                    .append(SQL.AS).append(qualifyUtil.qualify(statistic.getOutStatisticFieldName())));
        }
        for (IField group : parameters.getGroupByFields()) {
            columns.add(new CompoundExpression().append(qualifyUtil.qualify(VALUES_ALIAS, group.getName()))
                    .append(SQL.AS).append(qualifyUtil.qualify(group.getName())));
        }
        return columns;
    }

    @Override
    public SQLPart from() {
        SQLPart low = qualifyUtil.qualify(BUCKETS_ALIAS, LOW);
        SQLPart time = qualifyUtil.qualify(VALUES_ALIAS, parameters.getField().getName());
        return new CompoundExpression()
                .append("(SELECT").append(plus(start(), "LEVEL - 1")).append(SQL.AS).append(qualifyUtil.qualify(LOW))
                .append("FROM DUAL CONNECT BY").append(plus(start(), "LEVEL - 1")).append("<=")
                .append(new ValueExpression("?", new Timestamp(parameters.getEndTime()))).append(")")
                .append(qualifyUtil.qualify(BUCKETS_ALIAS))
                .append("LEFT OUTER JOIN").append(SQL.LEFT_BRACKET).append(getResolvedContext(VALUES_QUERY)).append(SQL.RIGHT_BRACKET)
                .append(qualifyUtil.qualify(VALUES_ALIAS))
                .append(SQL.ON).append(time).append(">=").append(low).append(SQL.AND).append(time).append("<").append(plus(low, "1"));
    }

    @Override
    public List<SQLPart> groupBys() {
        List<SQLPart> groupBys = new ArrayList<>();
        groupBys.add(qualifyUtil.qualify(BUCKETS_ALIAS, LOW));
        for (IField group : parameters.getGroupByFields()) {
            groupBys.add(qualifyUtil.qualify(VALUES_ALIAS, group.getName()));
        }
        return groupBys;
    }

    @Override
    public List<SQLPart> orderBys() {
        List<SQLPart> orderBys = new ArrayList<>();
        orderBys.add(qualifyUtil.qualify(BUCKETS_ALIAS, LOW));
        return orderBys;
    }
}
