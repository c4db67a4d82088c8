/*
 * Builds analysis tools for ad hoc work. Each supported create method first calls getDataset to
 * resolve the id in the parameters from the workspace, then passes that dataset to
 * convertToAdsDataset, which runs the injected converter and records the result in the workspace.
 * It then constructs an ADS-based tool from the parameters, the context and the converted dataset.
 * The unsupported create methods throw NotImplementedException. Asking for an executor service, or
 * for a dataset under a feature limit, throws as well.
 */
package com.esri.insights.adhoc;

import com.esri.insights.Context;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.Tool;
import com.esri.insights.tools.ToolFactory;
import com.esri.insights.tools.adddata.AddDataParameters;
import com.esri.insights.tools.adddata.AddDataSource;
import com.esri.insights.tools.aggregate.AggregateParameters;
import com.esri.insights.tools.aggregate.AggregateToolADS;
import com.esri.insights.tools.boxplot.BoxPlotParameters;
import com.esri.insights.tools.boxplot.BoxPlotToolReadOnly;
import com.esri.insights.tools.buffer.BufferParameters;
import com.esri.insights.tools.calcdensity.CalcDensityParameters;
import com.esri.insights.tools.calculatefield.CalculateFieldParameters;
import com.esri.insights.tools.calculatefield.CalculateFieldToolADS;
import com.esri.insights.tools.centroid.CentroidParameters;
import com.esri.insights.tools.centroid.CentroidToolReadOnly;
import com.esri.insights.tools.copy.CopyParameters;
import com.esri.insights.tools.copytodatastore.CopyToDatastoreParameters;
import com.esri.insights.tools.enrichlayer.EnrichLayerParameters;
import com.esri.insights.tools.filter.FilterParameters;
import com.esri.insights.tools.filter.FilterToolADS;
import com.esri.insights.tools.findnearest.FindNearestParameters;
import com.esri.insights.tools.histogram.HistogramParameters;
import com.esri.insights.tools.histogram.HistogramToolReadOnly;
import com.esri.insights.tools.join.JoinParameters;
import com.esri.insights.tools.locate.LocateParameters;
import com.esri.insights.tools.regression.OLSToolParameters;
import com.esri.insights.tools.regression.TrendLineToolReadOnly;
import com.esri.insights.tools.spatialaggregate.SpatialAggregateParameters;
import com.esri.insights.tools.timeseries.TimeseriesParameters;
import com.esri.insights.tools.timeseries.TimeseriesToolReadOnly;
import com.esri.insights.tools.trendline.TrendLineParameters;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

import org.apache.commons.lang3.NotImplementedException;

public class AdhocToolFactory extends ToolFactory<Context> {
    /**
     * The conversion strategy that convertToAdsDataset runs on every looked-up dataset. It is
     * fixed at construction, so a factory always converts the same way.
     */
    private final DatasetConverter datasetConverter;

    /**
     * The workspace goes to the superclass, and the inherited context and workspace fields used
     * below come from there.
     */
    public AdhocToolFactory(Context workspace, DatasetConverter datasetConverter) {
        super(workspace);
        this.datasetConverter = datasetConverter;
    }

    @Override
    protected ExecutorService getExecutorService() {
        // No executor is provided here, so any call to this method fails with
        // IllegalStateException.
        throw new IllegalStateException();
    }

    @Override
    protected Tool createCentroidTool(CentroidParameters parameters) {
        Dataset inputDataset = getDataset(parameters.dataset);
        ADSDataset adsDataset = convertToAdsDataset(inputDataset);
        return new CentroidToolReadOnly(parameters, context, adsDataset);
    }

    @Override
    protected Tool createCopyTool(CopyParameters parameters) {
        // NotImplementedException is unchecked, so the caller receives it at run time when it asks
        // for this tool.
        throw new NotImplementedException("copy parameters not supported");
    }

    @Override
    protected Tool createBoxPlotTool(BoxPlotParameters parameters) {
        Dataset inputDataset = getDataset(parameters.dataset);
        ADSDataset adsDataset = convertToAdsDataset(inputDataset);
        return new BoxPlotToolReadOnly(parameters, context, adsDataset);
    }

    @Override
    protected Tool createJoinTool(JoinParameters parameters) {
        throw new NotImplementedException("join parameters not supported");
    }

    @Override
    protected Tool createAddDataTool(AddDataParameters<? extends AddDataSource> parameters) {
        throw new NotImplementedException("add data parameters not supported");
    }

    @Override
    protected Tool createAggregateTool(AggregateParameters parameters,  boolean persist) {
        Dataset dataset = getDataset(parameters.dataset);
        ADSDataset adsDataset = convertToAdsDataset(dataset);
        return new AggregateToolADS(parameters, context, adsDataset);
    }

    @Override
    protected Tool createFilterTool(FilterParameters parameters) {
        // fixFilter runs before the lookup and the conversion, so FilterToolADS is constructed
        // with the parameters as that call leaves them.
        parameters.fixFilter();
        Dataset dataset = getDataset(parameters.dataset);
        ADSDataset adsDataset = convertToAdsDataset(dataset);
        return new FilterToolADS(parameters, context, adsDataset);
    }

    @Override
    protected Tool createBufferTool(BufferParameters parameters) {
        throw new NotImplementedException("BufferParameters not supported");
    }

    @Override
    protected Tool createCalculateFieldTool(CalculateFieldParameters parameters) {
        Dataset dataset = getDataset(parameters.dataset);
        ADSDataset adsDataset = convertToAdsDataset(dataset);
        return new CalculateFieldToolADS(parameters, context, adsDataset);
    }

    @Override
    protected Tool createLocateTool(LocateParameters parameters) {
        throw new NotImplementedException("locate parameters not supported");
    }

    @Override
    protected Tool createTimeseriesTool(TimeseriesParameters parameters) {
        Dataset inputDataset = getDataset(parameters.dataset);
        ADSDataset adsDataset = convertToAdsDataset(inputDataset);
        // The last argument is fixed at false here, while the hosted subclass passes true.
        return new TimeseriesToolReadOnly(parameters, context, adsDataset, false);
    }

    @Override
    protected Tool createHistogramTool(HistogramParameters parameters, boolean isCalledFromScheduledTask) {
        Dataset inputDataset = getDataset(parameters.dataset);
        ADSDataset adsDataset = convertToAdsDataset(inputDataset);
        // Unlike the timeseries case, the caller's isCalledFromScheduledTask flag is passed
        // through unchanged.
        return new HistogramToolReadOnly(parameters, context, adsDataset, isCalledFromScheduledTask);
    }

    @Override
    protected Tool createTrendLineTool(TrendLineParameters parameters) {
        Dataset inputDataset = getDataset(parameters.dataset);
        ADSDataset adsDataset = convertToAdsDataset(inputDataset);
        return new TrendLineToolReadOnly(parameters, context, adsDataset);
    }

    @Override
    protected Tool createOLSTool(OLSToolParameters parameters) {
        throw new NotImplementedException("ols regression not supported");
    }

    @Override
    protected Tool createCalcDensityTool(CalcDensityParameters parameters) {
        throw new NotImplementedException("calc density parameters not supported");
    }

    @Override
    protected Tool findNearestTool(FindNearestParameters parameters) {
        throw new NotImplementedException("find nearest parameters not supported");
    }

    @Override
    protected Tool enrichLayerTool(EnrichLayerParameters parameters) {
        throw new NotImplementedException("enrich layer parameters not supported");
    }

    @Override
    protected Tool spatialAggregateTool(SpatialAggregateParameters parameters, boolean isCalledFromScheduledTask) {
        throw new NotImplementedException("spatial aggregate parameters not supported");
    }

    @Override
    protected Tool copyToDatastoreTool(CopyToDatastoreParameters parameters) {
        throw new NotImplementedException("copy to datastore parameters not supported");
    }

    /**
     * Hands the dataset and the context to the converter, then calls updateDataset with the result
     * before returning it. The workspace therefore receives the converted object before any tool
     * is built from it, and the tool gets the same reference.
     */
    protected ADSDataset convertToAdsDataset(Dataset input){
        ADSDataset adsDataset = datasetConverter.convert(input, context);
        workspace.updateDataset(adsDataset);
        return adsDataset;
    }

    protected Dataset getDataset(String id){
        // Looks the id up with a fixed false second argument. Every supported create method
        // resolves its input through this one-argument form.
        return workspace.getDataset(id, false);
    }

    @Override
    protected Dataset getDataset(String id, Integer featureLimit, LogCode limitExceededLogCode, @Nullable String limitOnGeoField, @Nullable List<String> distinctOn) {
        // The feature-limit, geo-field and distinct-on lookup is not available from this factory
        // and always throws.
        throw new UnsupportedOperationException();
    }
}
