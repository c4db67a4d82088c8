package com.esri.ads2.queries.impl.boxplot;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.calculation.ConditionOperators;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.arcgis.FeatureLayerParameters;
import com.esri.ads2.calculation.Condition;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.AdvancedStatsConfig;
import com.esri.ads2.queries.config.ViewQueryConfig;
import com.esri.ads2.queries.impl.AdvancedStatsBaseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * The statistics of a box plot of a numeric field, per value of the category field (one series
 * when there is none). The quartiles come from the percentile aggregate; the whiskers reach the
 * furthest values within the whisker length times the interquartile range beyond the quartiles,
 * and values beyond them are outliers. The columns are, in this order: series, lowMin, lowMax,
 * lowCount, minimum, q1, median, q3, maximum, highMin, highMax, highCount.
 */
public class BoxPlotQueryBase extends AbstractSelectQuery {

  private static final String VALUE = "value";
  private static final String SERIES = "series";
  private static final String Q1 = "q1";
  private static final String MEDIAN = "median";
  private static final String Q3 = "q3";
  protected static final String VALUES_ALIAS = "BoxValues";
  private static final String QUARTILES_ALIAS = "Quartiles";
  private static final String VALUES_QUERY = "valuesQuery";
  private static final String QUARTILE_VALUES_QUERY = "quartileValuesQuery";

  protected final IBoxPlotParameters parameters;

  public BoxPlotQueryBase(FunctionDialect dialect, IBoxPlotParameters parameters, IAbstractView view) {
    super(dialect);
    this.parameters = parameters;
    addChildSelectContext(VALUES_QUERY, valuesQuery(view));
    addChildSelectContext(QUARTILE_VALUES_QUERY, valuesQuery(view));
  }

  /**
   * The non-null values of the field, with the category of each as the series.
   */
  private AbstractSelectQuery valuesQuery(IAbstractView view) {
    IField valueField = parameters.getValueField();
    IField categoryField = parameters.getCategoryField();
    FeatureLayerParameters outFieldsParameters = new FeatureLayerParameters() {
      @Override
      public List<IField> getOutFields() {
        return categoryField == null ? Arrays.asList(valueField) : Arrays.asList(valueField, categoryField);
      }

      @Override
      public Boolean isReturnGeometry() {
        return false;
      }
    };
    ViewQueryConfig config = new ViewQueryConfig(dialect, view, outFieldsParameters);
    return new AdvancedStatsBaseQuery(new AdvancedStatsConfig(config) {
      @Override
      public Set<ICondition> conditions() {
        Set<ICondition> conditions = super.conditions();
        conditions.add(new Condition(ConditionOperators.IS_NOT_NULL, valueField));
        return conditions;
      }

      @Override
      public List<SQLPart> columns(Function<IField, SQLPart> column) {
        List<SQLPart> columns = new ArrayList<>();
        columns.add(as(column.apply(valueField), VALUE));
        columns.add(as(categoryField == null ? new Expression("NULL") : column.apply(categoryField), SERIES));
        return columns;
      }
    });
  }

  private SQLPart value() {
    return qualifyUtil.qualify(VALUES_ALIAS, VALUE);
  }

  private SQLPart quartile(String name) {
    return qualifyUtil.qualify(QUARTILES_ALIAS, name);
  }

  /**
   * q1 - length * (q3 - q1), or q3 + length * (q3 - q1) for the upper whisker.
   */
  private SQLPart whisker(boolean upper) {
    return new CompoundExpression().append("(").append(quartile(upper ? Q3 : Q1)).append(upper ? "+" : "-")
        .append(new ValueExpression("?", parameters.getWhiskerLength())).append("* (").append(quartile(Q3))
        .append("-").append(quartile(Q1)).append("))");
  }

  private SQLPart when(String aggregate, String comparison, boolean upper, SQLPart result, String alias) {
    return new CompoundExpression().append(aggregate + "(CASE WHEN").append(value()).append(comparison)
        .append(whisker(upper)).append("THEN").append(result).append("END)").append(SQL.AS).append(qualifyUtil.qualify(alias));
  }

  @Override
  public List<SQLPart> columns() {
    List<SQLPart> columns = new ArrayList<>();
    columns.add(new CompoundExpression().append(quartile(SERIES)).append(SQL.AS).append(qualifyUtil.qualify(SERIES)));
    columns.add(when("MIN", "<", false, value(), "lowMin"));
    columns.add(when("MAX", "<", false, value(), "lowMax"));
    columns.add(when("COUNT", "<", false, new Expression("1"), "lowCount"));
    columns.add(when("MIN", ">=", false, value(), "minimum"));
    columns.add(new CompoundExpression().append(quartile(Q1)).append(SQL.AS).append(qualifyUtil.qualify(Q1)));
    columns.add(new CompoundExpression().append(quartile(MEDIAN)).append(SQL.AS).append(qualifyUtil.qualify(MEDIAN)));
    columns.add(new CompoundExpression().append(quartile(Q3)).append(SQL.AS).append(qualifyUtil.qualify(Q3)));
    columns.add(when("MAX", "<=", true, value(), "maximum"));
    columns.add(when("MIN", ">", true, value(), "highMin"));
    columns.add(when("MAX", ">", true, value(), "highMax"));
    columns.add(when("COUNT", ">", true, new Expression("1"), "highCount"));
    return columns;
  }

  /**
   * The values joined to the quartiles of their series; a missing category is a series of its
   * own.
   */
  @Override
  public SQLPart from() {
    SQLPart valuesSeries = qualifyUtil.qualify(VALUES_ALIAS, SERIES);
    SQLPart quartilesSeries = quartile(SERIES);
    return new CompoundExpression()
        .append(SQL.LEFT_BRACKET).append(getResolvedContext(VALUES_QUERY)).append(SQL.RIGHT_BRACKET).append(qualifyUtil.qualify(VALUES_ALIAS))
        .append(SQL.INNER).append(SQL.JOIN)
        .append(SQL.LEFT_BRACKET).append(quartiles(getResolvedContext(QUARTILE_VALUES_QUERY))).append(SQL.RIGHT_BRACKET)
        .append(qualifyUtil.qualify(QUARTILES_ALIAS))
        .append(SQL.ON).append("(").append(valuesSeries).append("=").append(quartilesSeries)
        .append("OR (").append(valuesSeries).append("IS NULL AND").append(quartilesSeries).append("IS NULL))");
  }

  /**
   * The first, second and third quartile of each series of the values, with the percentile
   * aggregate.
   */
  protected SQLPart quartiles(SQLPart valuesQuery) {
    return new CompoundExpression().append(SQL.SELECT)
        .append(quartileColumns())
        .append(SQL.FROM).append(SQL.LEFT_BRACKET).append(valuesQuery).append(SQL.RIGHT_BRACKET)
        .append(qualifyUtil.qualify(VALUES_ALIAS))
        .append(SQL.GROUP_BY).append(qualifyUtil.qualify(VALUES_ALIAS, SERIES));
  }

  /**
   * series, q1, median and q3 of the values.
   */
  protected SQLPart quartileColumns() {
    SQLPart value = qualifyUtil.qualify(VALUES_ALIAS, VALUE);
    SQLPart series = qualifyUtil.qualify(VALUES_ALIAS, SERIES);
    return new CompoundExpression()
        .append(series).append(SQL.AS).append(qualifyUtil.qualify(SERIES)).append(SQL.COMMA)
        .append(percentile(value, 0.25, series)).append(SQL.AS).append(qualifyUtil.qualify(Q1)).append(SQL.COMMA)
        .append(percentile(value, 0.5, series)).append(SQL.AS).append(qualifyUtil.qualify(MEDIAN)).append(SQL.COMMA)
        .append(percentile(value, 0.75, series)).append(SQL.AS).append(qualifyUtil.qualify(Q3));
  }

  /**
   * The dialect's continuous percentile of the value, within the value's series where the
   * dialect computes it as a window.
   */
  private SQLPart percentile(SQLPart value, double fraction, SQLPart series) {
    return dialect.getFunction(FunctionDialect.PERCENTILE_CONT).translate(value, new ValueExpression("?", fraction), series);
  }

  @Override
  public List<SQLPart> groupBys() {
    List<SQLPart> groupBys = new ArrayList<>();
    groupBys.add(quartile(SERIES));
    groupBys.add(quartile(Q1));
    groupBys.add(quartile(MEDIAN));
    groupBys.add(quartile(Q3));
    return groupBys;
  }
}
