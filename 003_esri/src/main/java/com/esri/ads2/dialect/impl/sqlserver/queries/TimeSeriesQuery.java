package com.esri.ads2.dialect.impl.sqlserver.queries;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.advancedCapabilities.esriTimeInterval;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.arcgis.FeatureLayerParameters;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.AdvancedStatsConfig;
import com.esri.ads2.queries.config.ViewQueryConfig;
import com.esri.ads2.queries.impl.AdvancedStatsBaseQuery;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * A time series on SQL Server: a recursive common table expression steps by the interval from the
 * start to the end, and each interval returns its number "bucket", its bounds "low" and "high",
 * the statistics of the features whose time falls in it (null over none) and the group-by
 * values. Intervals of a minute or longer start at a whole interval.
 */
public class TimeSeriesQuery extends AbstractSelectQuery {

    private static final String BUCKETS_ALIAS = "Buckets";
    private static final String VALUES_ALIAS = "SeriesValues";
    private static final String VALUES_QUERY = "valuesQuery";
    private static final String LOW = "low";
    private static final String HIGH = "high";
    private static final String BUCKET = "bucket";

    private final ITimeSeriesParameters parameters;
    private final String datePart;
    private final int step;

    public TimeSeriesQuery(FunctionDialect dialect, ITimeSeriesParameters parameters, IAbstractView view) {
        super(dialect);
        this.parameters = parameters;
        esriTimeInterval interval = parameters.getTimeSeriesType();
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

    private SQLPart next(SQLPart time) {
        return new CompoundExpression().append("DATEADD(" + datePart + ",").append(String.valueOf(step)).append(",").append(time).append(")");
    }

    private SQLPart start() {
        SQLPart start = new CompoundExpression().append("CAST(").append(new ValueExpression("?", new Timestamp(parameters.getStartTime())))
                .append("AS DATETIME2)");
        switch (parameters.getTimeSeriesType()) {
            case microseconds:
            case milliseconds:
            case second:
                return start;
            default:
                String unit = step == 1 ? datePart : "year";
                return new CompoundExpression().append("DATEADD(" + unit + ", DATEDIFF(" + unit + ", 0,").append(start).append("), 0)");
        }
    }

    @Override
    protected List<SQLPart> withs() {
        SQLPart low = new Expression(LOW);
        return Collections.singletonList(new CompoundExpression().append(BUCKETS_ALIAS + " (" + LOW + ")").append(SQL.AS).append("(")
                .append(SQL.SELECT).append(start())
                .append("UNION ALL").append(SQL.SELECT).append(next(low)).append(SQL.FROM).append(BUCKETS_ALIAS)
                .append(SQL.WHERE).append(next(low)).append("<=")
                .append(new ValueExpression("?", new Timestamp(parameters.getEndTime()))).append(")"));
    }

    @Override
    protected List<SQLPart> footers() {
        return Collections.singletonList(new Expression("OPTION (MAXRECURSION 0)"));
    }

    @Override
    public List<SQLPart> columns() {
        List<SQLPart> columns = new ArrayList<>();
        SQLPart low = qualifyUtil.qualify(BUCKETS_ALIAS, LOW);
        columns.add(new CompoundExpression().append("DENSE_RANK() OVER (ORDER BY").append(low).append(")")
                .append(SQL.AS).append(qualifyUtil.qualify(BUCKET)));
        columns.add(new CompoundExpression().append(low).append(SQL.AS).append(qualifyUtil.qualify(LOW)));
        columns.add(new CompoundExpression().append(next(low)).append(SQL.AS).append(qualifyUtil.qualify(HIGH)));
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
        return new CompoundExpression().append(BUCKETS_ALIAS)
                .append("LEFT OUTER JOIN").append(SQL.LEFT_BRACKET).append(getResolvedContext(VALUES_QUERY)).append(SQL.RIGHT_BRACKET)
                .append(qualifyUtil.qualify(VALUES_ALIAS))
                .append(SQL.ON).append(time).append(">=").append(low).append(SQL.AND).append(time).append("<").append(next(low));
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
