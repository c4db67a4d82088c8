/*
 * Computes one row of five aggregates over the classified value. It reuses the superclass's view
 * subquery, field lookup and normalization, and overrides grouping, ordering and limit so that all
 * matching rows form a single group.
 */
package com.esri.ads2.queries.impl.renderer;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.IView;
import com.esri.ads.dialect.featurelayer.esriStatisticType;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads2.arcgis.FeatureLayerParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Minimum, maximum, sum, average and standard deviation of the classified value, normalized as
 * the classification asks, over the matching features.
 */
public class ClassificationStatisticsQuery extends FeatureServiceRendererSelectQuery {

  public static final String MIN = "min";
  public static final String MAX = "max";
  public static final String SUM = "sum";
  public static final String AVG = "avg";
  public static final String STDDEV = "stddev";

  public ClassificationStatisticsQuery(FunctionDialect dialect, IView view, FeatureLayerParameters parameters) {
    super(dialect, view, parameters);
  }

  @Override
  public List<SQLPart> columns() {
    List<SQLPart> columns = new ArrayList<>();
    columns.add(statistic(esriStatisticType.min, MIN));
    columns.add(statistic(esriStatisticType.max, MAX));
    columns.add(statistic(esriStatisticType.sum, SUM));
    columns.add(statistic(esriStatisticType.avg, AVG));
    columns.add(statistic(esriStatisticType.stddev, STDDEV));
    return columns;
  }

  /**
   * Applies the dialect's function for the statistic type to the normalized value and names the
   * column with the quoted alias.
   */
  private SQLPart statistic(esriStatisticType type, String alias) {
    return new CompoundExpression().append(dialect.getFunction(type).translate(classifiedValue()))
        .append(SQL.AS).append(qualifyUtil.qualify(alias));
  }

  @Override
  public List<SQLPart> groupBys() {
    // With no GROUP BY, the aggregates cover all rows and yield exactly one row.
    return Collections.emptyList();
  }

  @Override
  public List<SQLPart> orderBys() {
    return Collections.emptyList();
  }

  @Override
  public SQLPart limit() {
    // Returning null sets no limit, which overrides the unique-value limit of the superclass.
    return null;
  }
}
