/*
 * Runs a feature layer request against its view. The constructor turns the view into an optimized
 * subquery built from the config's required fields, conditions and geometry variables, and
 * registers it as child context "viewQuery". from() reads that subquery under the alias
 * "FeatureLayer". Columns, grouping and ordering are left to the config, which receives column()
 * so it refers to view fields through that alias. Only IView views are accepted; any other view
 * makes the constructor throw ADSInternalException.
 */
package com.esri.ads2.queries.impl;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.IAbstractView;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IGeometryField;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.exceptions.ADSInternalException;
import com.esri.ads2.logging.MessageCodes;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.ViewQueryConfig;
import com.esri.ads2.queries.util.SubQueryOptimizer;

import java.util.List;

/**
 * A feature layer request over its view: the view's query, restricted to the rows the request
 * asks for, is read under an alias, and the configuration gives the result's columns, grouping,
 * order and paging.
 */
public class FeatureServiceSelectQuery extends AbstractSelectQuery {

  protected static final String VIEW_ALIAS = "FeatureLayer";
  private static final String VIEW_QUERY = "viewQuery";

  /**
   * Protected so that subclasses can cast it to their own config type, as the materialize query
   * does to read its table and schema names.
   */
  protected final ViewQueryConfig config;
  /**
   * Kept because column() asks it for the column that holds the geometry.
   */
  private final AbstractSelectQuery viewQuery;

  public FeatureServiceSelectQuery(ViewQueryConfig config) {
    super(config.getDialect());
    this.config = config;
    IAbstractView view = config.getView();
    if (!(view instanceof IView)) {
      throw new ADSInternalException(MessageCodes.ADS_INVALID_ADVANCED_VIEW, String.valueOf(view.getId()));
    }
    this.viewQuery = SubQueryOptimizer.getOptimalSubQuery(dialect, (IView) view, config.requiredFields(),
        config.conditions(), config.variableMap());
    addChildSelectContext(VIEW_QUERY, viewQuery);
  }

  /**
   * The reference to a view field in the view query's result.
   */
  protected SQLPart column(IField field) {
    if (field instanceof IGeometryField) {
      // The geometry column name is taken from the subquery instead of the field's name. Every
      // other field is referenced by its own name under the alias.
      return qualifyUtil.qualify(VIEW_ALIAS, SubQueryOptimizer.geometryColumn(viewQuery, (IGeometryField) field));
    }
    return qualifyUtil.qualify(VIEW_ALIAS, field.getName());
  }

  @Override
  public List<SQLPart> columns() {
    return config.columns(this::column);
  }

  @Override
  public SQLPart from() {
    return new CompoundExpression()
        .append(SQL.LEFT_BRACKET)
        .append(getResolvedContext(VIEW_QUERY))
        .append(SQL.RIGHT_BRACKET)
        .append(qualifyUtil.qualify(VIEW_ALIAS));
  }

  @Override
  public List<SQLPart> groupBys() {
    return config.groupBys(this::column);
  }

  @Override
  public List<SQLPart> orderBys() {
    return config.orderBys(this::column);
  }

  @Override
  public SQLPart limit() {
    Integer limit = config.limit();
    // Null, zero or negative values emit no LIMIT. For example, a limit of 0 or -5 means no limit,
    // while 100 becomes the literal 100. Offset is handled the same way below.
    return limit == null || limit <= 0 ? null : new Expression(String.valueOf(limit));
  }

  @Override
  public SQLPart offset() {
    Integer offset = config.offset();
    return offset == null || offset <= 0 ? null : new Expression(String.valueOf(offset));
  }
}
