/*
 * Builds a time series over a view. Subclasses supply the interval rows through buckets() and an
 * upper-bound expression through high(). The constructor registers an inner values query as child
 * context "valuesQuery"; it reads the time field, the group-by fields and the statistic fields,
 * without geometry. from() LEFT OUTER JOINs those values onto the buckets with a half-open range.
 * Grouping by the bucket's lower bound and the group-by values gives one row per interval and
 * group combination, ordered by the lower bound.
 */
package com.esri.ads2.queries.impl;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.arcgis.FeatureLayerParameters;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.AdvancedStatsConfig;
import com.esri.ads2.queries.config.ViewQueryConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * A time series: the intervals "Buckets" of a dialect, each joined to the features whose time
 * falls in it, return their number "bucket", their bounds "low" and "high", the statistics of
 * those features (null over none) and the group-by values.
 */
public abstract class TimeSeriesBaseQuery extends AbstractSelectQuery {

    protected static final String BUCKETS_ALIAS = "Buckets";
    private static final String VALUES_ALIAS = "SeriesValues";
    private static final String VALUES_QUERY = "valuesQuery";
    protected static final String LOW = "low";
    protected static final String HIGH = "high";
    private static final String BUCKET = "bucket";

    /**
     * Read both in the constructor and in every clause method, so the fields the inner query
     * selects always match the fields the outer clauses reference.
     */
    protected final ITimeSeriesParameters parameters;

    protected TimeSeriesBaseQuery(FunctionDialect dialect, ITimeSeriesParameters parameters, IAbstractView view) {
        super(dialect);
        this.parameters = parameters;
        // The time field comes first, then the group-by fields, then the statistic fields, each
        // once. For example, time T, group by [Region] and statistics on [Sales, T] give the out
        // fields T, Region, Sales.
        Set<IField> fields = new LinkedHashSet<>();
        fields.add(parameters.getField());
        fields.addAll(parameters.getGroupByFields());
        parameters.getStatistics().forEach(s -> fields.add(s.getOnStatisticField()));
        List<IField> outFields = new ArrayList<>(fields);
        // These parameters ask only for the collected out fields and no geometry.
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
                // Each field is selected under its own name, so the outer query can reference it
                // as SeriesValues.<name>.
                outFields.forEach(f -> columns.add(as(column.apply(f), f.getName())));
                return columns;
            }
        }));
    }

    /**
     * The intervals, each a row with its lower bound "low", under the alias "Buckets".
     */
    protected abstract SQLPart buckets();

    /**
     * The upper bound of the interval with the given lower bound.
     */
    protected abstract SQLPart high(SQLPart low);

    @Override
    public List<SQLPart> columns() {
        List<SQLPart> columns = new ArrayList<>();
        SQLPart low = qualifyUtil.qualify(BUCKETS_ALIAS, LOW);
        // DENSE_RANK numbers the distinct lower bounds from 1 without gaps. For example, lows 0,
        // 0, 10 and 20 give buckets 1, 1, 2 and 3, so rows for several groups in one interval
        // share a bucket number.
        columns.add(new CompoundExpression().append("DENSE_RANK() OVER (ORDER BY").append(low).append(")")
                .append(SQL.AS).append(qualifyUtil.qualify(BUCKET)));
        columns.add(new CompoundExpression().append(low).append(SQL.AS).append(qualifyUtil.qualify(LOW)));
        // The upper bound is built from the same lower-bound reference that the join condition
        // uses.
        columns.add(new CompoundExpression().append(high(low)).append(SQL.AS).append(qualifyUtil.qualify(HIGH)));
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
        // The time value is referenced through the name of the requested time field.
        SQLPart time = qualifyUtil.qualify(VALUES_ALIAS, parameters.getField().getName());
        return new CompoundExpression().append(buckets())
                .append("LEFT OUTER JOIN").append(SQL.LEFT_BRACKET).append(getResolvedContext(VALUES_QUERY)).append(SQL.RIGHT_BRACKET)
                .append(qualifyUtil.qualify(VALUES_ALIAS))
                .append(SQL.ON).append(time).append(">=").append(low).append(SQL.AND).append(time).append("<").append(high(low));
    }

    @Override
    public List<SQLPart> groupBys() {
        List<SQLPart> groupBys = new ArrayList<>();
        // Grouping is by the lower bound rather than by the bucket number or the upper bound,
        // because both of those are derived from the lower bound.
        groupBys.add(qualifyUtil.qualify(BUCKETS_ALIAS, LOW));
        for (IField group : parameters.getGroupByFields()) {
            groupBys.add(qualifyUtil.qualify(VALUES_ALIAS, group.getName()));
        }
        return groupBys;
    }

    @Override
    public List<SQLPart> orderBys() {
        List<SQLPart> orderBys = new ArrayList<>();
        // Rows come out in time order, which matches the bucket numbering.
        orderBys.add(qualifyUtil.qualify(BUCKETS_ALIAS, LOW));
        return orderBys;
    }
}
