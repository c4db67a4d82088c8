/*
 * Counts the distinct combinations of out-field values. A distinct feature query is registered as
 * a child subquery and read under the alias "DistinctValues". The outer query then returns
 * COUNT(*) over that subquery's rows. The count parameters are cast to IFeatureLayerParameters, so
 * callers must pass an object that implements both interfaces.
 */
package com.esri.ads2.queries.impl;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.ICountParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.CountOrExtentConfig;
import com.esri.ads2.queries.config.QueryDistinctConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The number of distinct combinations of the out fields among the matching features, as
 * "count".
 */
public class CountDistinctQuery extends AbstractSelectQuery {

  private static final String DISTINCT_ALIAS = "DistinctValues";
  private static final String DISTINCT_QUERY = "distinctQuery";

  public CountDistinctQuery(FunctionDialect dialect, IFeatureLayer featureLayer, ICountParameters parameters) {
    super(dialect);
    addChildSelectContext(DISTINCT_QUERY,
        new FeatureServiceSelectQuery(new QueryDistinctConfig(dialect, featureLayer, (IFeatureLayerParameters) parameters) {
          // A null limit means FeatureServiceSelectQuery.limit() emits no LIMIT, so every distinct
          // row is counted instead of just one page.
          @Override
          public Integer limit() {
            return null;
          }
        }));
  }

  @Override
  public List<SQLPart> columns() {
    List<SQLPart> columns = new ArrayList<>();
    // The result is always a single row. An empty distinct result gives a count of 0.
    columns.add(new CompoundExpression().append("COUNT(*)").append(SQL.AS).append(qualifyUtil.qualify(CountOrExtentConfig.COUNT)));
    return columns;
  }

  @Override
  public SQLPart from() {
    return new Expression(SQL.LEFT_BRACKET).append(getResolvedContext(DISTINCT_QUERY))
        .append(SQL.RIGHT_BRACKET).append(qualifyUtil.qualify(DISTINCT_ALIAS));
  }
}
