/*
 * Builds SQL for a histogram of one field in two levels. A child query reads the field's non-null
 * values, adding the overall minimum and maximum as window columns when no range is given. from()
 * turns each value into a bucket number plus the range bounds. The outer select groups by bucket,
 * counting rows and deriving each bucket's bounds. hasRange() is called by the child query's
 * columns, by bucket() and by the WHERE in from(), so all three always agree on which range is
 * used.
 */
package com.esri.ads2.queries.impl.histogram;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.calculation.Condition;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.AdvancedStatsConfig;
import com.esri.ads2.queries.config.ViewQueryConfig;
import com.esri.ads2.queries.impl.AdvancedStatsBaseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * A histogram of a numeric field: the range from min to max is cut into the given number of bins
 * of equal width, and each bin that holds values returns, in this order, its number "bucket"
 * (1 to bins, the maximum falling into the last), its "frequency", and its bounds "low" and
 * "high". A histogram without a range (min equal to max) spans the field's own minimum and
 * maximum. Null values are not counted.
 */
public class HistogramQuery extends AbstractSelectQuery {

  public static final String BUCKET = "bucket";
  public static final String FREQUENCY = "frequency";
  public static final String LOW = "low";
  public static final String HIGH = "high";
  private static final String VALUE = "value";
  private static final String RANGE_MIN = "range_min";
  private static final String RANGE_MAX = "range_max";
  private static final String BUCKETS_ALIAS = "Buckets";
  private static final String VALUES_ALIAS = "HistogramValues";
  private static final String VALUES_QUERY = "valuesQuery";

  private final IHistogramParameters parameters;

  public HistogramQuery(FunctionDialect dialect, IHistogramParameters parameters, IFeatureLayer featureLayer) {
    super(dialect);
    this.parameters = parameters;
    IField field = parameters.getField();
    // The view config adds a non-null condition on the field, so the bucket formula and the window
    // minimum and maximum never see a null value.
    ViewQueryConfig config = new ViewQueryConfig(dialect, featureLayer.getView(),
        new FeatureLayerParameterBuilder(featureLayer).setOutFields(field.getName()).setReturnGeometry("false").build()) {
      @Override
      public Set<ICondition> conditions() {
        Set<ICondition> conditions = super.conditions();
        conditions.add(new Condition(ConditionOperators.IS_NOT_NULL, field));
        return conditions;
      }
    };
    addChildSelectContext(VALUES_QUERY, new AdvancedStatsBaseQuery(new AdvancedStatsConfig(config) {
      @Override
      public Set<ICondition> conditions() {
        // Reuses the view config's conditions, so the non-null filter above also applies to the
        // values query.
        return config.conditions();
      }

      @Override
      public List<SQLPart> columns(Function<IField, SQLPart> column) {
        List<SQLPart> columns = new ArrayList<>();
        SQLPart value = column.apply(field);
        columns.add(as(value, VALUE));
        // Without a range, an empty OVER () gives each row the minimum and maximum over all
        // selected values, so the buckets span the data itself. With a range, these columns are
        // left out and the bounds come in as parameters instead.
        if (!hasRange()) {
          columns.add(as(new CompoundExpression().append(dialect.getFunction(esriStatisticType.min).translate(value)).append("OVER ()"), RANGE_MIN));
          columns.add(as(new CompoundExpression().append(dialect.getFunction(esriStatisticType.max).translate(value)).append("OVER ()"), RANGE_MAX));
        }
        return columns;
      }
    }));
  }

  /**
   * Equal min and max, such as 0 and 0, count as no range given.
   */
  private boolean hasRange() {
    return parameters.getMin() != parameters.getMax();
  }

  /**
   * With a range this is a bound parameter; otherwise it is the window column of the values query,
   * so the same SQL serves both cases.
   */
  private SQLPart min() {
    return hasRange() ? new ValueExpression("?", parameters.getMin()) : qualifyUtil.qualify(VALUES_ALIAS, RANGE_MIN);
  }

  private SQLPart max() {
    return hasRange() ? new ValueExpression("?", parameters.getMax()) : qualifyUtil.qualify(VALUES_ALIAS, RANGE_MAX);
  }

  private SQLPart bins() {
    return new ValueExpression("?", parameters.getBins());
  }

  /**
   * CASE WHEN value >= max THEN bins ELSE FLOOR((value - min) * bins / (max - min)) + 1 END
   */
  private SQLPart bucket() {
    // With min 0, max 10 and 5 bins, value 3 gives FLOOR((3 - 0) * 5 / 10) + 1 = 2. Value 10 would
    // give 6 by the formula, so the CASE catches it and puts it in bucket 5.
    SQLPart value = qualifyUtil.qualify(VALUES_ALIAS, VALUE);
    return new CompoundExpression().append("CASE WHEN").append(value).append(">=").append(max())
        .append("THEN").append(bins())
        .append("ELSE FLOOR((").append(value).append("-").append(min()).append(") *").append(bins())
        .append("/ (").append(max()).append("-").append(min()).append(")) + 1 END");
  }

  /**
   * min + (bucket + offset) * (max - min) / bins, the bucket's lower bound for offset -1 and its
   * upper bound for offset 0.
   */
  private SQLPart bound(int offset) {
    // Bounds depend only on the bucket and the range, so they are equal within a group, and the
    // 1.0 factor makes the division fractional. With range 0 to 10 and 5 bins, bucket 2 gives low
    // 0 + 1 * 10 * 1.0 / 5 = 2 and high 4.
    SQLPart bucket = qualifyUtil.qualify(BUCKETS_ALIAS, BUCKET);
    SQLPart rangeMin = qualifyUtil.qualify(BUCKETS_ALIAS, RANGE_MIN);
    SQLPart rangeMax = qualifyUtil.qualify(BUCKETS_ALIAS, RANGE_MAX);
    return new CompoundExpression().append("(").append(rangeMin).append("+ (").append(bucket)
        .append(offset < 0 ? "- 1" : "").append(") * (").append(rangeMax).append("-").append(rangeMin)
        .append(") * 1.0 /").append(bins()).append(")");
  }

  @Override
  public List<SQLPart> columns() {
    List<SQLPart> columns = new ArrayList<>();
    columns.add(new CompoundExpression().append(qualifyUtil.qualify(BUCKETS_ALIAS, BUCKET)).append(SQL.AS).append(qualifyUtil.qualify(BUCKET)));
    // Counts the rows in each bucket; a bucket with no values has no row, so it is absent from the
    // result.
    columns.add(new CompoundExpression().append("COUNT(*)").append(SQL.AS).append(qualifyUtil.qualify(FREQUENCY)));
    // MIN and MAX over values that are identical within each group just pick the bound, which lets
    // it be selected without adding it to GROUP BY.
    columns.add(new CompoundExpression().append("MIN(").append(bound(-1)).append(")").append(SQL.AS).append(qualifyUtil.qualify(LOW)));
    columns.add(new CompoundExpression().append("MAX(").append(bound(0)).append(")").append(SQL.AS).append(qualifyUtil.qualify(HIGH)));
    return columns;
  }

  /**
   * The values with their bucket and the range, read from the view.
   */
  @Override
  public SQLPart from() {
    CompoundExpression buckets = new CompoundExpression()
        .append(SQL.SELECT)
        .append(bucket()).append(SQL.AS).append(qualifyUtil.qualify(BUCKET)).append(SQL.COMMA)
        .append(min()).append(SQL.AS).append(qualifyUtil.qualify(RANGE_MIN)).append(SQL.COMMA)
        .append(max()).append(SQL.AS).append(qualifyUtil.qualify(RANGE_MAX))
        .append(SQL.FROM).append(SQL.LEFT_BRACKET).append(getResolvedContext(VALUES_QUERY)).append(SQL.RIGHT_BRACKET)
        .append(qualifyUtil.qualify(VALUES_ALIAS));
    // With a range, values outside min..max are dropped before bucketing, and a value equal to max
    // is kept and goes to the last bucket. Without a range no filter is needed, since every value
    // lies between the overall minimum and maximum.
    if (hasRange()) {
      SQLPart value = qualifyUtil.qualify(VALUES_ALIAS, VALUE);
      buckets.append("WHERE").append(value).append(">=").append(min())
          .append("AND").append(value).append("<=").append(max());
    }
    // Buckets is the alias that bound() and groupBys() refer to.
    return new Expression(SQL.LEFT_BRACKET).append(buckets).append(SQL.RIGHT_BRACKET).append(qualifyUtil.qualify(BUCKETS_ALIAS));
  }

  @Override
  public List<SQLPart> groupBys() {
    List<SQLPart> groupBys = new ArrayList<>();
    groupBys.add(qualifyUtil.qualify(BUCKETS_ALIAS, BUCKET));
    return groupBys;
  }

  @Override
  public List<SQLPart> orderBys() {
    // Ordering by the grouping key returns the buckets in ascending number.
    return groupBys();
  }
}
