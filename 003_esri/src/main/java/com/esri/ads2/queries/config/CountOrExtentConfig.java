/*
 * Builds the columns of one aggregate row over the matching features: COUNT(*) always, plus the
 * four bound aggregates when the request asks for the extent and the view has a geometry field.
 * The conditions, including the layer's time filter, come from FeatureLayerQueryConfig. Order,
 * limit and offset are cleared, so the aggregate covers every matching row.
 */
package com.esri.ads2.queries.config;

import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.featurelayer.IFeatureLayerParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads.sql.Expression;
import com.esri.ads.sql.SQLPart;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The number of matching features as "count" and, when the extent is asked for, the bounds of
 * their geometries as "xmin", "ymin", "xmax" and "ymax". There is no order or paging.
 */
public class CountOrExtentConfig extends FeatureLayerQueryConfig {

    public static final String COUNT = "count";
    public static final String XMIN = "xmin";
    public static final String YMIN = "ymin";
    public static final String XMAX = "xmax";
    public static final String YMAX = "ymax";

    public CountOrExtentConfig(FunctionDialect dialect, IFeatureLayer featureLayer, IFeatureLayerParameters parameters) {
        super(dialect, featureLayer, parameters);
    }

    /**
     * Boolean.TRUE.equals treats a null flag as false, and a view without a geometry field has
     * nothing to bound, so in either case the result holds only the count.
     */
    private boolean isExtentRequested() {
        return Boolean.TRUE.equals(parameters.isReturnExtentOnly()) && view.getGeometryField() != null;
    }

    @Override
    public List<SQLPart> columns(Function<IField, SQLPart> column) {
        List<SQLPart> columns = new ArrayList<>();
        // The count comes first, so a result has one column without the extent and five with it.
        columns.add(as(new Expression("COUNT(*)"), COUNT));
        if (isExtentRequested()) {
            // The geometry reference is taken once and fed to the four dialect functions. MIN of
            // the per-feature minimums and MAX of the maximums give the box around all features,
            // e.g. features spanning x 1..3 and x 2..5 give xmin 1 and xmax 5.
            SQLPart geometry = column.apply(view.getGeometryField());
            columns.add(as(new Expression("MIN(").append(dialect.getFunction(FunctionDialect.ST_XMIN).translate(geometry)).append(")"), XMIN));
            columns.add(as(new Expression("MIN(").append(dialect.getFunction(FunctionDialect.ST_YMIN).translate(geometry)).append(")"), YMIN));
            columns.add(as(new Expression("MAX(").append(dialect.getFunction(FunctionDialect.ST_XMAX).translate(geometry)).append(")"), XMAX));
            columns.add(as(new Expression("MAX(").append(dialect.getFunction(FunctionDialect.ST_YMAX).translate(geometry)).append(")"), YMAX));
        }
        return columns;
    }

    @Override
    public List<SQLPart> orderBys(Function<IField, SQLPart> column) {
        // An empty list avoids the inherited fallback, which would order a paged request by object
        // id.
        return new ArrayList<>();
    }

    @Override
    public Integer limit() {
        // The inherited limit would apply the requested or maximum record count; the aggregate is
        // a single row, so no LIMIT is needed.
        return null;
    }

    @Override
    public Integer offset() {
        return null;
    }
}
