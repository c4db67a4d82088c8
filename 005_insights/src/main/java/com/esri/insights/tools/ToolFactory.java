/*
 * Turns a tool parameter object into a concrete Tool by dispatching on its parameter type to
 * abstract per-tool creators that subclasses implement, along with the executor that runs queued
 * tools. It also gives subclasses dataset lookup: init installs the chain executor's map of output
 * names, and getDataset resolves a name through it, polls the workspace until the dataset leaves
 * the in-progress state, and rejects missing, failed or over-limit inputs. init must run before
 * getDataset, since the map is only set there.
 */
package com.esri.insights.tools;

import com.esri.insights.Context;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.adddata.AddDataParameters;
import com.esri.insights.tools.adddata.AddDataSource;
import com.esri.insights.tools.aggregate.AggregateParameters;
import com.esri.insights.tools.boxplot.BoxPlotParameters;
import com.esri.insights.tools.buffer.BufferParameters;
import com.esri.insights.tools.calcdensity.CalcDensityParameters;
import com.esri.insights.tools.calculatefield.CalculateFieldParameters;
import com.esri.insights.tools.centroid.CentroidParameters;
import com.esri.insights.tools.copy.CopyParameters;
import com.esri.insights.tools.copytodatastore.CopyToDatastoreParameters;
import com.esri.insights.tools.enrichlayer.EnrichLayerParameters;
import com.esri.insights.tools.filter.Filter;
import com.esri.insights.tools.filter.FilterParameters;
import com.esri.insights.tools.findnearest.FindNearestParameters;
import com.esri.insights.tools.histogram.HistogramParameters;
import com.esri.insights.tools.join.JoinParameters;
import com.esri.insights.tools.locate.LocateParameters;
import com.esri.insights.tools.regression.OLSToolParameters;
import com.esri.insights.tools.spatialaggregate.SpatialAggregateParameters;
import com.esri.insights.tools.timeseries.TimeseriesParameters;
import com.esri.insights.tools.trendline.TrendLineParameters;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.workspace.Workspace;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Factory of tools from tools parameter objects
 */
public abstract class ToolFactory<T extends Context> {
    protected final Workspace workspace;
    protected final T context;
    /**
     * Shared with the chain executor; null until init runs, so getDataset fails on the null map if
     * called first.
     */
    private ConcurrentMap<String, Object> outDatasetMapping;
    /**
     * Milliseconds slept between workspace polls in getDataset.
     */
    private static final int SLEEP_DURATION = 250;

    public ToolFactory(T context) {
        this.context = context;
        this.workspace = context.workspace;
    }

    /**
     * Flattens nested compound filters depth-first into their spatial leaves; other filter kinds
     * yield nothing. A compound of spatial A, an attribute filter and a compound holding spatial C
     * yields A then C.
     */
    protected Stream<FilterParameters.SpatialFilter> getSpatialFilters(Filter filter) {
        if (filter instanceof FilterParameters.CompoundFilter) {
            return ((FilterParameters.CompoundFilter) filter).filters.stream().flatMap(this::getSpatialFilters);
        }

        if (filter instanceof FilterParameters.SpatialFilter) {
            return Stream.of((FilterParameters.SpatialFilter) filter);
        }

        return Stream.empty();
    }

    /**
     * Executor on which the chain executor submits its queued tool tasks.
     */
    protected abstract ExecutorService getExecutorService();

    /**
     * The first matching instanceof wins, so a parameter class extending another listed one must
     * come before it. Only the aggregate, histogram and spatial-aggregate creators receive
     * persist. A type matching no branch throws "unknown tool", while a null from a creator is
     * passed back, which the chain executor reads as no tool and answers by copying inputs.
     */
    @SuppressWarnings("all")
    public Tool createTool(ToolParameters parameters, boolean persist) {
        Tool tool;
        if (parameters instanceof JoinParameters) {
            tool = createJoinTool((JoinParameters) parameters);
        } else if (parameters instanceof AddDataParameters) {
            tool = createAddDataTool((AddDataParameters) parameters);
        } else if (parameters instanceof AggregateParameters) {
            tool = createAggregateTool((AggregateParameters) parameters, persist);
        } else if (parameters instanceof FilterParameters) {
            tool = createFilterTool((FilterParameters) parameters);
        } else if (parameters instanceof BufferParameters) {
            tool = createBufferTool((BufferParameters) parameters);
        } else if (parameters instanceof CalculateFieldParameters) {
            tool = createCalculateFieldTool((CalculateFieldParameters) parameters);
        } else if (parameters instanceof LocateParameters) {
            tool = createLocateTool((LocateParameters) parameters);
        } else if (parameters instanceof TimeseriesParameters) {
            tool = createTimeseriesTool((TimeseriesParameters) parameters);
        } else if (parameters instanceof HistogramParameters) {
            tool = createHistogramTool((HistogramParameters) parameters, persist);
        } else if (parameters instanceof TrendLineParameters) {
            tool = createTrendLineTool((TrendLineParameters) parameters);
        } else if (parameters instanceof OLSToolParameters) {
            tool = createOLSTool((OLSToolParameters) parameters);
        } else if (parameters instanceof CalcDensityParameters) {
            tool = createCalcDensityTool((CalcDensityParameters) parameters);
        } else if (parameters instanceof FindNearestParameters) {
            tool = findNearestTool((FindNearestParameters) parameters);
        } else if (parameters instanceof EnrichLayerParameters) {
            tool = enrichLayerTool((EnrichLayerParameters) parameters);
        } else if (parameters instanceof SpatialAggregateParameters) {
            tool = spatialAggregateTool((SpatialAggregateParameters) parameters, persist);
        } else if (parameters instanceof CopyToDatastoreParameters) {
            tool = copyToDatastoreTool((CopyToDatastoreParameters) parameters);
        } else if (parameters instanceof BoxPlotParameters) {
            tool = createBoxPlotTool((BoxPlotParameters) parameters);
        } else if (parameters instanceof CopyParameters) {
            tool = createCopyTool((CopyParameters) parameters);
        } else if (parameters instanceof CentroidParameters) {
            tool = createCentroidTool((CentroidParameters) parameters);
        } else {
            throw new RuntimeException("unknown tool");
        }
        return tool;
    }

    protected abstract Tool createCentroidTool(CentroidParameters parameters);

    protected abstract Tool createCopyTool(CopyParameters parameters);

    protected abstract Tool createBoxPlotTool(BoxPlotParameters parameters);

    protected abstract Tool createJoinTool(JoinParameters parameters);

    protected abstract Tool createAddDataTool(AddDataParameters<? extends AddDataSource> parameters);

    protected abstract Tool createAggregateTool(AggregateParameters parameters, boolean persist);

    protected abstract Tool createFilterTool(FilterParameters parameters);

    protected abstract Tool createBufferTool(BufferParameters parameters);

    protected abstract Tool createCalculateFieldTool(CalculateFieldParameters parameters);

    protected abstract Tool createLocateTool(LocateParameters parameters);

    protected abstract Tool createTimeseriesTool(TimeseriesParameters parameters);

    protected abstract Tool createHistogramTool(HistogramParameters parameters, boolean persist);

    protected abstract Tool createTrendLineTool(TrendLineParameters parameters);

    protected abstract Tool createOLSTool(OLSToolParameters parameters);

    protected abstract Tool createCalcDensityTool(CalcDensityParameters parameters);

    protected abstract Tool findNearestTool(FindNearestParameters parameters);

    protected abstract Tool enrichLayerTool(EnrichLayerParameters parameters);

    protected abstract Tool spatialAggregateTool(SpatialAggregateParameters parameters, boolean persist);

    protected abstract Tool copyToDatastoreTool(CopyToDatastoreParameters parameters);

    /**
     * Plain lookup with no feature limit check.
     */
    protected Dataset getDataset(String id) {
        return getDataset(id, null, null, null, null);
    }

    /**
     * Resolves a chain output name to its workspace id the same way the chain executor does, then
     * blocks until the dataset is no longer in progress, which is how a queued tool waits for an
     * earlier tool's output. featureLimit null or -1, or a null limitExceededLogCode, disables the
     * count check.
     */
    protected Dataset getDataset(String id, Integer featureLimit, LogCode limitExceededLogCode, @Nullable String limitOnGeoField, @Nullable List<String> distinctOn) {
        if (outDatasetMapping.containsKey(id)) {
            Object o = outDatasetMapping.get(id);
            if (o instanceof String) {
                id = (String) o;
            } else {
                throw new RuntimeException("cannot use non-persisted datasets in tool chains");
            }
        }
        Dataset dataset = workspace.getDataset(id);
        // An interrupt does not end the wait; it is remembered and the thread's interrupt flag
        // restored after polling finishes.
        boolean interrupted = false;
        // The dataset is fetched again each round, so one removed while waiting ends the loop as
        // null and is reported as not found.
        while (dataset != null && (dataset.isInProgress())) {
            try {
                Thread.sleep(SLEEP_DURATION);
            } catch (InterruptedException e) {
                interrupted = true;
            }
            dataset = workspace.getDataset(id);
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (dataset == null) {
            throw new RuntimeException("dataset not found");
        } else if (dataset.getError() != null) {
            throw new RuntimeException("dataset in error state");
        } else if (featureLimit != null && featureLimit != -1 && limitExceededLogCode != null) {
            int featureCount;
            // Counting prefers features with the given geo field, then distinct values over
            // distinctOn when the dataset can compute them, and otherwise all features.
            if (limitOnGeoField != null) {
                featureCount = dataset.getFeatureCount(limitOnGeoField);
            } else if (distinctOn != null) {
                Optional<Integer> distinctCount = dataset.getFeatureCountDistinct(distinctOn);
                if (distinctCount.isPresent()) {
                    featureCount = distinctCount.get();
                } else {
                    featureCount = dataset.getFeatureCount();
                }
            } else {
                featureCount = dataset.getFeatureCount();
            }
            // The limit itself is allowed: with featureLimit 1000, a count of 1000 passes and 1001
            // throws with exceededLimit 1000.
            if (featureCount > featureLimit) {
                throw new InsightsException(limitExceededLogCode, ImmutableMap.of("exceededLimit", featureLimit));
            }
        }
        return dataset;
    }

    /**
     * Called from the chain executor's constructor with its outDatasets map, so both resolve
     * output names from one shared map.
     */
    public void init(ConcurrentMap<String, Object> outDatasetMapping) {
        this.outDatasetMapping = outDatasetMapping;
    }

    public static class InvalidDatasetException extends RuntimeException {
    }
}
