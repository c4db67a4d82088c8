package com.esri.ads2.dialect.impl.postgresql.queries;

import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;
import com.esri.ads.dialect.functions.FunctionDialect;
import com.esri.ads2.queries.impl.boxplot.BoxPlotQueryBase;

/**
 * The box plot statistics of a feature layer on PostgreSQL, whose ordered-set aggregate
 * PERCENTILE_CONT gives the quartiles.
 */
public class BoxPlotQuery extends BoxPlotQueryBase {

    public BoxPlotQuery(FunctionDialect dialect, IBoxPlotParameters parameters, IFeatureLayer featureLayer) {
        super(dialect, parameters, featureLayer.getView());
    }
}
