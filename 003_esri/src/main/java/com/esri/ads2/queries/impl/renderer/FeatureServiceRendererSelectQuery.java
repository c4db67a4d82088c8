/*
 * Builds one grouped count query over a view for a renderer classification. The constructor
 * registers a subquery that reads only the fields the classification needs, filtered by the
 * request's where condition. columns(), groupBys() and orderBys() branch on whether the definition
 * is unique values or class breaks. Class breaks group by the normalized value; for a percentage
 * of the total, from() first adds a total column over all rows before grouping.
 */
package com.esri.ads2.queries.impl.renderer;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.IClassificationDefinition;
import com.esri.ads.dialect.featurelayer.IClassificationParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
import com.esri.ads.dialect.featurelayer.calculation.ICondition;
import com.esri.ads.dialect.featurelayer.esriClassificationType;
import com.esri.ads.dialect.featurelayer.esriNormalizationType;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.util.FieldOptimizer;
import com.esri.ads2.queries.util.SubQueryOptimizer;
import com.esri.ads2.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The counts a renderer classifies by. For class breaks: each value of the classification field,
 * normalized as asked, as "value" with its "count", in value order. For unique values: each
 * combination of the unique value fields with its "count", most frequent first.
 */
public class FeatureServiceRendererSelectQuery extends AbstractSelectQuery {

  public static final String VALUE = "value";
  public static final String COUNT = "count";
  protected static final String VIEW_ALIAS = "ClassifiedView";
  private static final String VIEW_QUERY = "viewQuery";
  private static final String TOTAL = "total";

  protected final IView view;
  protected final IClassificationParameters parameters;
  protected final IClassificationDefinition definition;

  public FeatureServiceRendererSelectQuery(FunctionDialect dialect, IView view, IClassificationParameters parameters) {
    super(dialect);
    this.view = view;
    this.parameters = parameters;
    this.definition = parameters.getClassificationDefinition();
    // A missing where condition becomes an empty condition set rather than a null.
    Set<ICondition> conditions = parameters.getWhere() == null ? Collections.emptySet() : Collections.singleton(parameters.getWhere());
    addChildSelectContext(VIEW_QUERY, SubQueryOptimizer.getOptimalSubQuery(dialect, view,
        new HashSet<>(FieldOptimizer.minimalFields(view, parameters)), conditions, Collections.emptyMap()));
  }

  private boolean isUniqueValues() {
    return definition.getTypeValue() == esriClassificationType.uniqueValueDef;
  }

  /**
   * Resolves a name against the view and quotes it under the ClassifiedView alias. An unknown name
   * throws instead of producing SQL with a missing column.
   */
  protected SQLPart field(String name) {
    IField field = ViewUtil.getFieldByName(view, name);
    if (field == null) {
      throw new ADSInternalException(MessageCodes.ADS_INVALID_FIELD, name);
    }
    return qualifyUtil.qualify(VIEW_ALIAS, field.getName());
  }

  /**
   * The classification field, divided by the normalization field, as a base-10 logarithm, or as
   * a percentage of its total.
   */
  protected SQLPart classifiedValue() {
    // Normalizing by field divides by that field, so value 50 over 200 gives 0.25. Percent of
    // total divides by the "total" column from from() and multiplies by 100.0, so 50 of a total of
    // 200 gives 25. Any other normalization returns the raw field.
    SQLPart value = field(definition.getClassificationField());
    esriNormalizationType normalization = definition.getNormalizationTypeValue();
    if (normalization == esriNormalizationType.esriNormalizeByField) {
      return dialect.getFunction(CalculationOperators.DIVIDE).translate(value, field(definition.getNormalizationField()));
    }
    if (normalization == esriNormalizationType.esriNormalizeByLog) {
      return dialect.getFunction(CalculationOperators.LOG10).translate(value);
    }
    if (normalization == esriNormalizationType.esriNormalizeByPercentOfTotal) {
      SQLPart total = qualifyUtil.qualify(VIEW_ALIAS, TOTAL);
      return dialect.getFunction(CalculationOperators.MULTIPLY).translate(
          dialect.getFunction(CalculationOperators.DIVIDE).translate(value, total), new Expression("100.0"));
    }
    return value;
  }

  /**
   * Shared by groupBys() and orderBys(), so grouping and ordering use exactly the expressions that
   * columns() selects.
   */
  private List<SQLPart> classifiedColumns() {
    List<SQLPart> columns = new ArrayList<>();
    if (isUniqueValues()) {
      for (String name : definition.getUniqueValueFields()) {
        columns.add(field(name));
      }
    } else {
      columns.add(classifiedValue());
    }
    return columns;
  }

  @Override
  public List<SQLPart> columns() {
    List<SQLPart> columns = new ArrayList<>();
    if (isUniqueValues()) {
      for (String name : definition.getUniqueValueFields()) {
        columns.add(new CompoundExpression().append(field(name)).append(SQL.AS).append(qualifyUtil.qualify(name)));
      }
    } else {
      columns.add(new CompoundExpression().append(classifiedValue()).append(SQL.AS).append(qualifyUtil.qualify(VALUE)));
    }
    // Counts the rows per distinct value or per combination of unique value fields.
    columns.add(new CompoundExpression().append("COUNT(*)").append(SQL.AS).append(qualifyUtil.qualify(COUNT)));
    return columns;
  }

  /**
   * The view's rows; for a percentage of the total, each row with the total as "total", since a
   * window function may not stand in GROUP BY or inside an aggregate.
   */
  @Override
  public SQLPart from() {
    SQLPart rows = new CompoundExpression().append(SQL.LEFT_BRACKET).append(getResolvedContext(VIEW_QUERY))
        .append(SQL.RIGHT_BRACKET).append(qualifyUtil.qualify(VIEW_ALIAS));
    // Only class breaks normalized by percent of total need the total; every other case reads the
    // rows as they are.
    if (isUniqueValues() || definition.getNormalizationTypeValue() != esriNormalizationType.esriNormalizeByPercentOfTotal) {
      return rows;
    }
    // Wraps the rows in a select of all their columns plus the window sum of the classification
    // field, then reuses the ClassifiedView alias so field() and classifiedValue() resolve
    // unchanged.
    return new CompoundExpression().append(SQL.LEFT_BRACKET).append(SQL.SELECT).append(qualifyUtil.qualify(VIEW_ALIAS).SQL() + ".*,")
        .append(dialect.getFunction(CalculationOperators.WINDOW_SUM).translate(field(definition.getClassificationField())))
        .append(SQL.AS).append(qualifyUtil.qualify(TOTAL)).append(SQL.FROM).append(rows).append(SQL.RIGHT_BRACKET)
        .append(qualifyUtil.qualify(VIEW_ALIAS));
  }

  @Override
  public List<SQLPart> groupBys() {
    return classifiedColumns();
  }

  @Override
  public List<SQLPart> orderBys() {
    if (isUniqueValues()) {
      List<SQLPart> orderBys = new ArrayList<>();
      // Unique values come ordered by count, largest first.
      orderBys.add(new CompoundExpression().append("COUNT(*)").append("DESC"));
      return orderBys;
    }
    return classifiedColumns();
  }

  @Override
  public SQLPart limit() {
    // A limit applies only to unique values, and only when maxUniqueValues is positive; for
    // example 10 yields a limit of 10, while 0 yields none.
    return isUniqueValues() && parameters.getMaxUniqueValues() > 0 ? new Expression(String.valueOf(parameters.getMaxUniqueValues())) : null;
  }
}
