/*
 * Counts the matching features of a feature layer per square grid cell, with the requested out
 * statistics per cell, in two levels. The constructor registers an inner feature layer query as a
 * child context. That query is built from the bins request's filters and out statistics and
 * returns, for each feature, the integer cell indices of its centroid and the raw value of every
 * field a statistic reads. The outer query reads the inner result under the alias "Binned", groups
 * it by the two indices, and applies COUNT(*) and each statistic's function per cell.
 */
package com.esri.ads2.queries.impl;

import com.esri.ads.dialect.SQL;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.featurelayer.IOutStatistic;
import com.esri.ads.dialect.featurelayer.ISummaryBinsParameters;
import com.esri.ads.dialect.featurelayer.calculation.CalculationOperators;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.CompoundExpression;
import com.esri.ads.sql.SQLPart;
import com.esri.ads.sql.ValueExpression;
import com.esri.ads2.arcgis.FeatureLayerParameterBuilder;
import com.esri.ads2.queries.AbstractSelectQuery;
import com.esri.ads2.queries.config.CountOrExtentConfig;
import com.esri.ads2.queries.config.FeatureLayerQueryConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Square bins of the box size over the matching features: each feature falls in the bin holding
 * its centroid, given as column "binx" and row "biny". Every bin returns its feature count and
 * the out statistics of its features.
 */
public class BinsSelectQuery extends AbstractSelectQuery {

  public static final String BIN_X = "binx";
  public static final String BIN_Y = "biny";
  private static final String BINNED_ALIAS = "Binned";
  private static final String BINNED_QUERY = "binnedQuery";

  /**
   * Built once from the bins request. The inner column list and the outer statistic columns both
   * read its out statistics, so they always name the same fields.
   */
  private final IFeatureLayerParameters parameters;

  public BinsSelectQuery(FunctionDialect dialect, IFeatureLayer featureLayer, ISummaryBinsParameters binsParameters) {
    super(dialect);
    this.parameters = new FeatureLayerParameterBuilder(featureLayer)
        .setWhere(binsParameters.getWhere())
        .setGeometryFilter(binsParameters.getGeometry(), binsParameters.getGeometryType(), binsParameters.getInSR())
        .setSpatialRel(binsParameters.getSpatialRel())
        .setOutStatistics(binsParameters.getOutStatistics())
        .setReturnGeometry("true")
        .build();
    // Captured by the anonymous config below and bound as a "?" parameter in each bin() call, once
    // for x and once for y.
    Double boxSize = binsParameters.getBoxSize();

    addChildSelectContext(BINNED_QUERY, new FeatureServiceSelectQuery(new FeatureLayerQueryConfig(dialect, featureLayer, parameters) {
      @Override
      public Set<IField> requiredFields() {
        Set<IField> fields = super.requiredFields();
        // Without the geometry field the view subquery might not return it, and the centroid
        // functions below would have nothing to read.
        fields.add(view.getGeometryField());
        return fields;
      }

      @Override
      public List<SQLPart> columns(Function<IField, SQLPart> column) {
        // Replaces the config's default columns entirely: the two cell indices, then each
        // statistic field under its own name, which the outer columns reference as Binned.<name>.
        List<SQLPart> columns = new ArrayList<>();
        SQLPart geometry = column.apply(view.getGeometryField());
        // Example with box size 5: a centroid x of 12.7 gives FLOOR(2.54) = 2, and an x of -0.3
        // gives FLOOR(-0.06) = -1. Cells left of zero therefore get negative indices instead of
        // merging into cell 0.
        columns.add(as(bin(dialect.getFunction(FunctionDialect.ST_CENTROID_X).translate(geometry), boxSize), BIN_X));
        columns.add(as(bin(dialect.getFunction(FunctionDialect.ST_CENTROID_Y).translate(geometry), boxSize), BIN_Y));
        for (IField field : statisticFields()) {
          columns.add(as(column.apply(field), field.getName()));
        }
        return columns;
      }

      @Override
      public List<SQLPart> orderBys(Function<IField, SQLPart> column) {
        // Neither ordering nor a row limit is applied inside, because the outer GROUP BY has to
        // see every matching feature for the counts to be complete.
        return new ArrayList<>();
      }

      @Override
      public Integer limit() {
        return null;
      }
    }));
  }

  private SQLPart bin(SQLPart coordinate, Double boxSize) {
    // Builds FLOOR(coordinate / ?) from the dialect's FLOOR and DIVIDE functions, binding the box
    // size to the placeholder.
    return dialect.getFunction(CalculationOperators.FLOOR).translate(
        dialect.getFunction(CalculationOperators.DIVIDE).translate(coordinate, new ValueExpression("?", boxSize)));
  }

  private Set<IField> statisticFields() {
    // A LinkedHashSet, so two statistics on the same field select that field only once. The result
    // is empty when there are no out statistics.
    Set<IField> fields = new LinkedHashSet<>();
    if (parameters.getOutStatistics() != null) {
      parameters.getOutStatistics().forEach(s -> fields.add(s.getOnStatisticField()));
    }
    return fields;
  }

  @Override
  public List<SQLPart> columns() {
    List<SQLPart> columns = new ArrayList<>();
    columns.add(qualifyUtil.qualify(BINNED_ALIAS, BIN_X));
    columns.add(qualifyUtil.qualify(BINNED_ALIAS, BIN_Y));
    // COUNT(*) counts every feature in the cell, including features whose statistic fields are
    // null.
    columns.add(new CompoundExpression().append("COUNT(*)").append(SQL.AS).append(qualifyUtil.qualify(CountOrExtentConfig.COUNT)));
    if (parameters.getOutStatistics() != null) {
      for (IOutStatistic statistic : parameters.getOutStatistics()) {
        // Each statistic applies the dialect function for its type to Binned.<on-field> and is
        // named by its out statistic field name.
        columns.add(new CompoundExpression()
            .append(dialect.getFunction(statistic.getStatisticType()).translate(
                qualifyUtil.qualify(BINNED_ALIAS, statistic.getOnStatisticField().getName())))
            .append(SQL.AS).append(qualifyUtil.qualify(statistic.getOutStatisticFieldName())));
      }
    }
    return columns;
  }

  @Override
  public SQLPart from() {
    return new CompoundExpression().append(SQL.LEFT_BRACKET).append(getResolvedContext(BINNED_QUERY))
        .append(SQL.RIGHT_BRACKET).append(qualifyUtil.qualify(BINNED_ALIAS));
  }

  @Override
  public List<SQLPart> groupBys() {
    List<SQLPart> groupBys = new ArrayList<>();
    // The result has one row per cell that holds at least one feature. Cells with no features
    // produce no row.
    groupBys.add(qualifyUtil.qualify(BINNED_ALIAS, BIN_X));
    groupBys.add(qualifyUtil.qualify(BINNED_ALIAS, BIN_Y));
    return groupBys;
  }
}
