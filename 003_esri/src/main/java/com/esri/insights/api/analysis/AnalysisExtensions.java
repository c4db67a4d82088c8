/*
 * Registers the analysis package's types through the ToolTypeProvider and ResultTypeProvider
 * interfaces. One method lists the Result classes and the other lists the ToolParameters classes.
 * Each call builds and returns a new HashSet, so the order of the adds carries no meaning and a
 * repeated entry would appear once.
 */
package com.esri.insights.api.analysis;

import com.esri.insights.api.CreateTableResult;
import com.esri.insights.api.Result;
import com.esri.insights.api.ResultTypeProvider;
import com.esri.insights.api.ToolParameters;
import com.esri.insights.api.ToolTypeProvider;
import com.esri.insights.api.analysis.regression.RegressionStats;
import com.esri.insights.api.featurelayer.GenerateRendererParameters;
import com.esri.insights.api.featurelayer.Renderer;

import java.util.Collection;
import java.util.HashSet;

public class AnalysisExtensions implements ToolTypeProvider, ResultTypeProvider {

    /**
     * A new Result class in this module is known through this provider only once it is added to
     * this set.
     */
    @Override
    public Collection<Class<? extends Result>> registerResultClasses() {

        Collection<Class<? extends Result>> results = new HashSet<>();

        results.add(FileAnalysis.class);
        results.add(FileUploadDetails.class);
        results.add(PublishedDatasetDetails.class);
        results.add(CreateTableResult.class);
        results.add(RegressionStats.class);
        results.add(GeometricPropertySupport.class);
        results.add(Renderer.class);
        return results;
    }

    @Override
    public Collection<Class<? extends ToolParameters>> registerToolParameterClasses() {

        Collection<Class<? extends ToolParameters>> toolParameters = new HashSet<>();
        toolParameters.add(AddFeatureSetParameters.class);
        toolParameters.add(AddDataParameters.class);
        toolParameters.add(AggregateParameters.class);
        toolParameters.add(AnalyzeFileParameters.class);
        toolParameters.add(AppendGeometryParameters.class);
        toolParameters.add(AppendParameters.class);
        toolParameters.add(BoxPlotParameters.class);
        toolParameters.add(BufferParameters.class);
        toolParameters.add(CalcDensityParameters.class);
        toolParameters.add(CalcFieldParameters.class);
        toolParameters.add(CopyParameters.class);
        toolParameters.add(CreateTableParameters.class);
        toolParameters.add(EnrichParameters.class);
        toolParameters.add(FilterParameters.class);
        toolParameters.add(FindNearestParameters.class);
        toolParameters.add(GenerateRendererParameters.class);
        toolParameters.add(HistogramParameters.class);
        toolParameters.add(ImportFileParameters.class);
        toolParameters.add(JoinParameters.class);
        toolParameters.add(LocateParameters.class);
        toolParameters.add(OLSParameters.class);
        toolParameters.add(SnapshotParameters.class);
        toolParameters.add(SpatialAggregateParameters.class);
        toolParameters.add(TimeSeriesParameters.class);
        toolParameters.add(TrendLineParameters.class);
        toolParameters.add(CheckGeometricPropertiesSupportParameters.class);
        toolParameters.add(GeometricPropertiesParameters.class);
        toolParameters.add(MeanCenterParameters.class);
        toolParameters.add(MovingAverageParameters.class);
        toolParameters.add(STLParameters.class);
        toolParameters.add(ForecastParameters.class);

        return toolParameters;
    }
}
