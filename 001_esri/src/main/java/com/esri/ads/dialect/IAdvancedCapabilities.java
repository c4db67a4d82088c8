/*
 * Declares three analytic operations over a feature layer; each pairs the layer with its own
 * parameter interface and hands back a java.sql.ResultSet for the caller to read, with any failure
 * thrown as a checked Exception.
 */
package com.esri.ads.dialect;

import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.advancedCapabilities.ITimeSeriesParameters;
import com.esri.ads.dialect.featurelayer.IFeatureLayer;

import java.sql.ResultSet;

public interface IAdvancedCapabilities {

    ResultSet histogram(IFeatureLayer featureLayer, IHistogramParameters histogram) throws Exception;

    ResultSet timeseries(IFeatureLayer featureLayer, ITimeSeriesParameters timeseries) throws Exception;

    ResultSet boxPlot(IFeatureLayer featureLayer, IBoxPlotParameters boxPlotParameters) throws Exception;
}
