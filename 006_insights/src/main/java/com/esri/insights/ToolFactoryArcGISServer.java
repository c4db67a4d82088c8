/*
 * Picks and builds the analysis tool for each request on an ArcGIS Server relational data store,
 * choosing an implementation by the runtime type of the dataset or datasets it resolves. Each
 * factory method resolves dataset ids through getDataset, rejects dataset types a tool cannot
 * handle with an UNSUPPORTED_DATASET_TYPE InsightsException, and either passes the dataset
 * straight to a type-specific tool or first converts it to a HostedDataset through
 * ImportUtils.importDataset. Spatial buffer, filter and aggregate requests also ask the portal for
 * a GeoAnalytics URL and use the GA tool variants only when one is present. The relational data
 * store service taken from the context at construction is shared by every conversion.
 */
package com.esri.insights;

import com.esri.insights.config.ConfigManager;
import com.esri.insights.config.Settings;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.BDFS;
import com.esri.insights.datasets.BDSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.datasets.RemoteDataset;
import com.esri.insights.datasets.SimpleDataset;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.Tool;
import com.esri.insights.tools.ToolFactory;
import com.esri.insights.tools.adddata.ADSSource;
import com.esri.insights.tools.adddata.AddADS;
import com.esri.insights.tools.adddata.AddBDFS;
import com.esri.insights.tools.adddata.AddDataParameters;
import com.esri.insights.tools.adddata.AddFeatureLayer;
import com.esri.insights.tools.adddata.AddFeatureSet;
import com.esri.insights.tools.adddata.BDFSSource;
import com.esri.insights.tools.adddata.FeatureLayerSource;
import com.esri.insights.tools.adddata.FeatureSetSource;
import com.esri.insights.tools.aggregate.AggregateParameters;
import com.esri.insights.tools.aggregate.AggregateToolADS;
import com.esri.insights.tools.aggregate.AggregateToolBDS;
import com.esri.insights.tools.aggregate.AggregateToolBDSDeferred;
import com.esri.insights.tools.aggregate.AggregateToolGA;
import com.esri.insights.tools.aggregate.AggregateToolRemote;
import com.esri.insights.tools.aggregate.AggregateToolSQL;
import com.esri.insights.tools.boxplot.BoxPlotParameters;
import com.esri.insights.tools.boxplot.BoxPlotToolADS;
import com.esri.insights.tools.boxplot.BoxPlotToolSQL;
import com.esri.insights.tools.buffer.BufferParameters;
import com.esri.insights.tools.buffer.BufferToolGA;
import com.esri.insights.tools.buffer.BufferToolSA;
import com.esri.insights.tools.buffer.BufferToolSQL;
import com.esri.insights.tools.buffer.BufferType;
import com.esri.insights.tools.calcdensity.CalcDensityParameters;
import com.esri.insights.tools.calcdensity.CalcDensityTool;
import com.esri.insights.tools.calculatefield.CalculateFieldParameters;
import com.esri.insights.tools.calculatefield.CalculateFieldToolADS;
import com.esri.insights.tools.calculatefield.CalculateFieldToolSQL;
import com.esri.insights.tools.centroid.CentroidParameters;
import com.esri.insights.tools.centroid.CentroidToolReadOnly;
import com.esri.insights.tools.copy.CopyParameters;
import com.esri.insights.tools.copy.CopyTool;
import com.esri.insights.tools.copytodatastore.CopyToDatastoreParameters;
import com.esri.insights.tools.copytodatastore.CopyToDatastoreTool;
import com.esri.insights.tools.enrichlayer.AGSEnrichLayerTool;
import com.esri.insights.tools.enrichlayer.EnrichLayerParameters;
import com.esri.insights.tools.filter.FilterParameters;
import com.esri.insights.tools.filter.FilterToolADS;
import com.esri.insights.tools.filter.FilterToolBDFS;
import com.esri.insights.tools.filter.FilterToolBDS;
import com.esri.insights.tools.filter.FilterToolBDSDeferred;
import com.esri.insights.tools.filter.FilterToolRemote;
import com.esri.insights.tools.filter.FilterToolSQL;
import com.esri.insights.tools.filter.SpatialFilterToolBDS;
import com.esri.insights.tools.findnearest.FindNearestParameters;
import com.esri.insights.tools.findnearest.FindNearestToolSA;
import com.esri.insights.tools.findnearest.FindNearestToolSQL;
import com.esri.insights.tools.histogram.HistogramParameters;
import com.esri.insights.tools.histogram.HistogramToolADS;
import com.esri.insights.tools.histogram.HistogramToolBDS;
import com.esri.insights.tools.histogram.HistogramToolRemote;
import com.esri.insights.tools.histogram.HistogramToolSQL;
import com.esri.insights.tools.join.JoinMaterializedToolADS;
import com.esri.insights.tools.join.JoinParameters;
import com.esri.insights.tools.join.JoinToolADS;
import com.esri.insights.tools.join.JoinToolSQL;
import com.esri.insights.tools.locate.AGSGeocodeTool;
import com.esri.insights.tools.locate.GeocodeParameters;
import com.esri.insights.tools.locate.LocateCoordinateParameters;
import com.esri.insights.tools.locate.LocateCoordinateTool;
import com.esri.insights.tools.locate.LocateParameters;
import com.esri.insights.tools.regression.AdvancedViewOLSToolADS;
import com.esri.insights.tools.regression.OLSToolParameters;
import com.esri.insights.tools.regression.OLSToolSQL;
import com.esri.insights.tools.regression.TrendLineToolSQL;
import com.esri.insights.tools.spatialaggregate.SpatialAggregate;
import com.esri.insights.tools.spatialaggregate.SpatialAggregateADS;
import com.esri.insights.tools.spatialaggregate.SpatialAggregateGA;
import com.esri.insights.tools.spatialaggregate.SpatialAggregateParameters;
import com.esri.insights.tools.timeseries.TimeseriesParameters;
import com.esri.insights.tools.timeseries.TimeseriesToolADS;
import com.esri.insights.tools.timeseries.TimeseriesToolBDS;
import com.esri.insights.tools.timeseries.TimeseriesToolRemote;
import com.esri.insights.tools.timeseries.TimeseriesToolSQL;
import com.esri.insights.tools.trendline.TrendLineParameters;
import com.esri.insights.utils.AGSUtils;
import com.esri.insights.utils.ImportUtils;
import com.esri.insights.utils.InsightsException;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

/**
 * ToolFactory specialisation bound to ArcGISServerRelationalDataStoreContext; the base class
 * decides when each create method is called, and this class only maps parameters and resolved
 * datasets to concrete Tool instances.
 */
public class ToolFactoryArcGISServer extends ToolFactory<ArcGISServerRelationalDataStoreContext> {

    /**
     * Captured once from the context and handed to every ImportUtils.importDataset call, so all
     * conversions to HostedDataset target the same store.
     */
    private final RelationalDataStoreService relationalDataStoreService;

    public ToolFactoryArcGISServer(ArcGISServerRelationalDataStoreContext context) {
        super(context);
        this.relationalDataStoreService = context.relationalDataStoreService;
    }

    /**
     * Every factory built here hands out the same shared Workers.INSTANCE.defaultExecutor rather
     * than a per-factory pool.
     */
    @Override
    protected ExecutorService getExecutorService() {
        return Workers.INSTANCE.defaultExecutor;
    }

    /**
     * Only ADSDataset is accepted; any other resolved type throws, with no conversion fallback.
     */
    @Override
    protected Tool createCentroidTool(CentroidParameters parameters) {
        Dataset dataset = getDataset(parameters.dataset);
        if (dataset instanceof ADSDataset) {
            return new CentroidToolReadOnly(parameters, context, (ADSDataset) dataset);
        } else {
            throw getUnsupportedException("CentroidTool", dataset.getClass().toString());
        }
    }

    @Override
    protected Tool createBufferTool(BufferParameters parameters) {
        // Non-euclidean buffers take the SA path: the dataset is resolved with the
        // BUFFER_NETWORK_MAX_FEATURES limit applied on parameters.geometryField, BDFS and
        // BDSDataset.Joined are rejected, and the rest are converted to HostedDataset.
        if (parameters.type != BufferType.euclidean) {
            Dataset dataset = getDataset(parameters.dataset,
                    ConfigManager.getSetting(Settings.BUFFER_NETWORK_MAX_FEATURES),
                    LogCode.BUFFER_NETWORK_MAX_FEATURES, parameters.geometryField, null);
            if (dataset instanceof BDFS || dataset instanceof BDSDataset.Joined) {
                throw getUnsupportedException("BufferTool", dataset.getClass().toString());
            }
            HostedDataset hostedDataset = toHostedDataset(dataset);
            return new BufferToolSA(parameters, context, hostedDataset);
        }
        // Euclidean buffers resolve the dataset without a feature limit.
        Dataset dataset = getDataset(parameters.dataset);
        if (dataset instanceof BDFS || dataset instanceof BDSDataset.Joined) {
            throw getUnsupportedException("BufferTool", dataset.getClass().toString());
        }
        // SQL handles only the non-dissolving case on non-BDS input; for example dissolve=false on
        // a RemoteDataset converts it and uses BufferToolSQL, while dissolve=true on the same
        // dataset, or any BDSDataset.Simple, goes to createGPBufferTool.
        if (!parameters.dissolve && !(dataset instanceof BDSDataset.Simple)) {
            HostedDataset hostedDataset = toHostedDataset(dataset);
            return new BufferToolSQL(parameters, context, hostedDataset);
        } else {
            return createGPBufferTool(parameters, dataset);
        }
    }

    /**
     * With a GeoAnalytics URL, BDSDataset.Simple is passed to BufferToolGA unconverted while every
     * other dataset is converted first; without a URL the dataset is always converted and
     * BufferToolSA is used instead.
     */
    private Tool createGPBufferTool(BufferParameters parameters, Dataset dataset) {
        Optional<String> geoanalyticsUrl = context.portal.getGeoAnalyticsUrl(context.serviceUrlProvider);
        if (geoanalyticsUrl.isPresent()) {
            if (dataset instanceof BDSDataset.Simple) {
                return new BufferToolGA(geoanalyticsUrl.get(), parameters, context, dataset);
            } else {
                HostedDataset hostedDataset = toHostedDataset(dataset);
                return new BufferToolGA(geoanalyticsUrl.get(), parameters, context, hostedDataset);
            }
        } else {
            HostedDataset hostedDataset = toHostedDataset(dataset);
            return new BufferToolSA(parameters, context, hostedDataset);
        }
    }

    /**
     * The first matching instanceof check wins; anything matching none of the four types, such as
     * BDFS or BDSDataset.Joined if they are separate types, throws. Only these four tool types
     * receive the persist flag.
     */
    @Override
    protected Tool createHistogramTool(HistogramParameters parameters, boolean persist) {
        Dataset dataset = getDataset(parameters.dataset);
        if (dataset instanceof HostedDataset) {
            return new HistogramToolSQL(parameters, context, (HostedDataset) dataset, persist);
        } else if (dataset instanceof RemoteDataset) {
            return new HistogramToolRemote(parameters, context, (RemoteDataset) dataset, persist);
        } else if (dataset instanceof BDSDataset.Simple) {
            return new HistogramToolBDS(parameters, context, (BDSDataset.Simple) dataset, persist);
        } else if (dataset instanceof ADSDataset) {
            return new HistogramToolADS(parameters, context, (ADSDataset) dataset, persist);
        } else {
            throw getUnsupportedException("HistogramTool", dataset.getClass().toString());
        }
    }

    /**
     * Same four-way dispatch as the histogram tool but with no persist flag; unmatched types
     * throw.
     */
    @Override
    protected Tool createTimeseriesTool(TimeseriesParameters parameters) {
        Dataset dataset = getDataset(parameters.dataset);
        if (dataset instanceof HostedDataset) {
            return new TimeseriesToolSQL(parameters, context, (HostedDataset) dataset);
        } else if (dataset instanceof RemoteDataset) {
            return new TimeseriesToolRemote(parameters, context, (RemoteDataset) dataset);
        } else if (dataset instanceof BDSDataset.Simple) {
            return new TimeseriesToolBDS(parameters, context, (BDSDataset.Simple) dataset);
        } else if (dataset instanceof ADSDataset) {
            return new TimeseriesToolADS(parameters, context, (ADSDataset) dataset);
        } else {
            throw getUnsupportedException("TimeseriesTool", dataset.getClass().toString());
        }
    }

    /**
     * HostedDataset is used as is; any other accepted type is converted with only xField and
     * yField requested, so the import carries just the two columns the trend line needs.
     */
    @Override
    protected Tool createTrendLineTool(TrendLineParameters parameters) {
        Dataset dataset = getDataset(parameters.dataset);
        if (dataset instanceof BDFS || dataset instanceof BDSDataset.Joined) {
            throw getUnsupportedException("TrendLineTool", dataset.getClass().toString());
        }
        HostedDataset hostedDataset = dataset instanceof HostedDataset ? (HostedDataset) dataset : toHostedDataset(dataset, parameters.xField, parameters.yField);
        return new TrendLineToolSQL(parameters, context, hostedDataset);
    }

    /**
     * ADSDataset is checked after HostedDataset and returns its own tool immediately, skipping
     * OLSToolSQL.
     */
    @Override
    protected Tool createOLSTool(OLSToolParameters parameters) {
        Dataset dataset = getDataset(parameters.dataset);
        if (dataset instanceof BDFS || dataset instanceof BDSDataset.Joined) {
            throw getUnsupportedException("OLSLineTool", dataset.getClass().toString());
        }
        HostedDataset hostedDataset;
        if (dataset instanceof HostedDataset) {
            hostedDataset = (HostedDataset) dataset;
        } else if (dataset instanceof ADSDataset) {
            return new AdvancedViewOLSToolADS(parameters, context, (ADSDataset) dataset);
        } else {
            // Copying xFields into a new list before adding yField leaves parameters.xFields
            // unchanged; for xFields [a, b] and yField c the import requests a, b, c.
            List<String> fields = new ArrayList<>(parameters.xFields);
            fields.add(parameters.yField);
            hostedDataset = toHostedDataset(dataset, fields.stream().toArray(String[]::new));
        }
        return new OLSToolSQL(parameters, context, hostedDataset);
    }

    @Override
    protected Tool createCalcDensityTool(CalcDensityParameters parameters) {
        Dataset dataset = getDataset(parameters.dataset);
        if (dataset instanceof BDFS || dataset instanceof BDSDataset.Joined) {
            throw getUnsupportedException("CalcDensityTool", dataset.getClass().toString());
        }
        HostedDataset hostedDataset = toHostedDataset(dataset);
        return new CalcDensityTool(parameters, context, hostedDataset);
    }

    /**
     * Both datasets are resolved before either is checked, and the near dataset is validated
     * first, so when both are unsupported the error names the near dataset's class.
     */
    @Override
    protected Tool findNearestTool(FindNearestParameters parameters) {
        Dataset analysisDataset = getDataset(parameters.dataset);
        Dataset nearDataset = getDataset(parameters.nearDataset);
        if (nearDataset instanceof BDFS || nearDataset instanceof BDSDataset.Joined) {
            throw getUnsupportedException("FindNearestTool", nearDataset.getClass().toString());
        }
        if (analysisDataset instanceof BDFS || analysisDataset instanceof BDSDataset.Joined) {
            throw getUnsupportedException("FindNearestTool", analysisDataset.getClass().toString());
        }
        // Both inputs are always converted to HostedDataset, whichever tool is chosen below.
        HostedDataset analysisHosted = toHostedDataset(analysisDataset);
        HostedDataset nearHosted = toHostedDataset(nearDataset);
        // FindNearestToolSQL is chosen only when useExperimental is set and the measurement type's
        // string form is exactly "StraightLine"; every other combination uses FindNearestToolSA.
        if (parameters.useExperimental && "StraightLine".equals(parameters.measurementType.toString())) {
            return new FindNearestToolSQL(parameters, context, analysisHosted, nearHosted);
        } else {
            return new FindNearestToolSA(parameters, context, analysisHosted, nearHosted);
        }
    }

    @Override
    protected Tool enrichLayerTool(EnrichLayerParameters parameters) {
        // Resolution applies the ENRICH_MAX_FEATURES limit on the geometry field, so oversized
        // inputs are handled by getDataset with the ENRICH_MAX_FEATURES log code before any tool
        // is built.
        Dataset dataset = getDataset(parameters.dataset,
                ConfigManager.getSetting(Settings.ENRICH_MAX_FEATURES),
                LogCode.ENRICH_MAX_FEATURES, parameters.geometryField, null);
        if (dataset instanceof BDFS || dataset instanceof BDSDataset.Joined) {
            throw getUnsupportedException("EnrichLayerTool", dataset.getClass().toString());
        }
        HostedDataset hostedDataset = toHostedDataset(dataset);
        return new AGSEnrichLayerTool(parameters, context, hostedDataset);
    }

    @Override
    protected Tool createJoinTool(JoinParameters parameters) {
        // One right dataset is resolved per join entry, in the same order as parameters.join.
        Dataset leftDataset = getDataset(parameters.leftDataset);
        List<Dataset> rightDatasets = parameters.join.stream()
                .map(j -> getDataset(j.rightDataset))
                .collect(Collectors.toList());

        // Validation runs before any tool choice so BDFS, BDSDataset.Joined and unsupported BDS
        // join shapes throw before any dataset is converted.
        checkValidJoinBDS(parameters, leftDataset, rightDatasets);

        // The ADS path requires the left and every right dataset to be ADSDataset; a mix such as
        // an ADS left with a hosted right falls through to the SQL path.
        if (joinDatasetTypeCheck(leftDataset, rightDatasets, ADSDataset.class, true)) {
            List<ADSDataset<? extends Dataset.Field>> rightDatasetsMap = rightDatasets.stream().map(d -> ((ADSDataset<? extends Dataset.Field>) d)).collect(Collectors.toList());
            // The materialized variant is judged only against the first right dataset; when it is
            // not supported, JoinToolADS receives the whole right list.
            if (JoinMaterializedToolADS.checkIfSupported(parameters, leftDataset, rightDatasetsMap.get(0))) {
                return new JoinMaterializedToolADS(parameters, context, (ADSDataset<? extends Dataset.Field>) leftDataset, rightDatasetsMap.get(0));
            }
            return new JoinToolADS(parameters, context, (ADSDataset<? extends Dataset.Field>) leftDataset, rightDatasetsMap);
        }
        // Right datasets are converted before the left one, each in join order.
        List<HostedDataset> right = rightDatasets.stream().map(rightDataset -> (toHostedDataset(rightDataset))).collect(Collectors.toList());
        HostedDataset left = toHostedDataset(leftDataset);
        return new JoinToolSQL(parameters, context, left, right);
    }

    /**
     * Rejects joins where any side is BDFS or BDSDataset.Joined, then places extra limits on joins
     * that involve BDSDataset.Simple.
     */
    private void checkValidJoinBDS(JoinParameters parameters, Dataset leftDataset, List<Dataset> rightDatasets) {
        if (joinDatasetTypeCheck(leftDataset, rightDatasets, BDFS.class, false) ||
                joinDatasetTypeCheck(leftDataset, rightDatasets, BDSDataset.Joined.class, false)) {
            throw getUnsupportedException("JoinTool", leftDataset.getClass().toString());
        }

        // A BDS join means exactly one right dataset, at least one side being BDSDataset.Simple,
        // and both sides being SimpleDataset.
        boolean isBDSJoin = rightDatasets.size() == 1 &&
                joinDatasetTypeCheck(leftDataset, rightDatasets, BDSDataset.Simple.class, false)
                && joinDatasetTypeCheck(leftDataset, rightDatasets, SimpleDataset.class, true);

        if (!isBDSJoin) return;

        // Such joins must have exactly one join entry of type LEFT; for example one INNER entry,
        // or two entries, throws GA_JOIN_UNSUPPORTED.
        if (parameters.join.size() != 1 || parameters.join.get(0).type != JoinParameters.JoinType.LEFT) {
            throw new InsightsException(LogCode.GA_JOIN_UNSUPPORTED);
        }
    }

    /**
     * allMatch=true needs the left and every right to be instances of clazz, while false needs the
     * left or any right to be one; with an empty right list both modes reduce to testing the left
     * dataset alone.
     */
    private static <T> boolean joinDatasetTypeCheck(Dataset left, List<Dataset> rights, Class<T> clazz, boolean allMatch) {
        if (allMatch) {
            return clazz.isInstance(left) && rights.stream().allMatch(clazz::isInstance);
        }
        return clazz.isInstance(left) || rights.stream().anyMatch(clazz::isInstance);
    }

    /**
     * Dispatches on the source type only; no dataset is resolved here, and an unknown source type
     * throws naming that source's class.
     */
    @Override
    protected Tool createAddDataTool(AddDataParameters parameters) {
        if (parameters.data instanceof FeatureLayerSource) {
            return new AddFeatureLayer(parameters, context);
        } else if (parameters.data instanceof FeatureSetSource) {
            return new AddFeatureSet(parameters, context);
        } else if (parameters.data instanceof ADSSource) {
            return new AddADS(parameters, context);
        } else if (parameters.data instanceof BDFSSource) {
            return new AddBDFS(parameters, context);
        } else {
            throw getUnsupportedException("AddDataTool", parameters.data.getClass().toString());
        }
    }

    /**
     * persist reaches only AggregateToolSQL; the other five variants are built without it. BDFS
     * and BDSDataset.Joined are accepted here, unlike most tools in this class.
     */
    @Override
    protected Tool createAggregateTool(AggregateParameters parameters, boolean persist) {
        Dataset dataset = getDataset(parameters.dataset);
        if (dataset instanceof HostedDataset) {
            return new AggregateToolSQL(parameters, context, (HostedDataset) dataset, persist);
        } else if (dataset instanceof RemoteDataset) {
            return new AggregateToolRemote(parameters, context, (RemoteDataset) dataset);
        } else if (dataset instanceof BDSDataset.Simple) {
            return new AggregateToolBDS(parameters, context, (BDSDataset.Simple) dataset);
        } else if (dataset instanceof ADSDataset) {
            return new AggregateToolADS(parameters, context, (ADSDataset) dataset);
        } else if (dataset instanceof BDFS) {
            return new AggregateToolGA(parameters, context, (BDFS) dataset);
        } else if (dataset instanceof BDSDataset.Joined) {
            return new AggregateToolBDSDeferred(parameters, context, (BDSDataset.Joined) dataset);
        } else {
            throw getUnsupportedException("AggregateTool", dataset.getClass().toString());
        }
    }

    @Override
    protected Tool createFilterTool(FilterParameters parameters) {
        // fixFilter runs before the filter is read for spatial filters, so the spatial check below
        // sees the adjusted filter.
        parameters.fixFilter();
        Dataset dataset = getDataset(parameters.dataset);
        List<FilterParameters.SpatialFilter> spatialFilters = getSpatialFilters(parameters.filter).collect(Collectors.toList());
        // Any spatial filter sends the request to createSpatialFilterTool regardless of dataset
        // type; only purely non-spatial filters use the type dispatch below.
        if (!spatialFilters.isEmpty()) {
            return createSpatialFilterTool(parameters, dataset, spatialFilters);
        } else if (dataset instanceof HostedDataset) {
            return new FilterToolSQL(parameters, context, (HostedDataset) dataset);
        } else if (dataset instanceof RemoteDataset) {
            return new FilterToolRemote(parameters, context, (RemoteDataset) dataset);
        } else if (dataset instanceof ADSDataset) {
            return new FilterToolADS(parameters, context, (ADSDataset) dataset);
        } else if (dataset instanceof BDFS) {
            return new FilterToolBDFS(parameters, context, (BDFS) dataset);
        } else if (dataset instanceof BDSDataset.Simple) {
            return new FilterToolBDS(parameters, context, (BDSDataset.Simple) dataset);
        } else if (dataset instanceof BDSDataset.Joined) {
            return new FilterToolBDSDeferred(parameters, context, (BDSDataset.Joined) dataset);
        } else {
            throw getUnsupportedException("FilterTool", dataset.getClass().toString());
        }
    }

    private Tool createSpatialFilterTool(FilterParameters parameters, Dataset dataset,
                                         List<FilterParameters.SpatialFilter> spatialFilters) {
        // Besides collecting the datasets, the map step writes each resolved dataset back into the
        // SpatialFilterDataset's targetDataset field, so the filter parameters handed to the tool
        // carry resolved datasets; spatial filters of other kinds are skipped.
        List<Dataset> filterDatasets = spatialFilters.stream()
                .filter(f -> f instanceof FilterParameters.SpatialFilterDataset)
                .map(f -> ((FilterParameters.SpatialFilterDataset) f))
                .map(f -> f.targetDataset = getDataset(f.getTargetDataset().dataset))
                .collect(Collectors.toList());
        // The big-data branch is taken when the main dataset or any filter dataset is a big data
        // type per AGSUtils.bigDataType.
        if (AGSUtils.bigDataType(dataset) || filterDatasets.stream().anyMatch(AGSUtils::bigDataType)) {
            // HostedDataset.Multi and ADSDataset.Multi keep their own tools even in the big-data
            // case and bypass the single-filter limit below.
            if (dataset instanceof HostedDataset.Multi) {
                return new FilterToolSQL(parameters, context, (HostedDataset) dataset);
            } else if (dataset instanceof ADSDataset.Multi) {
                return new FilterToolADS(parameters, context, (ADSDataset) dataset);
            }
            // The BDS spatial filter handles one filter only, so two or more spatial filters fail
            // here with a RuntimeException.
            if (spatialFilters.size() > 1) {
                throw new RuntimeException("BDS only supports one spatial filter");
            }
            Optional<String> geoanalyticsUrl = context.portal.getGeoAnalyticsUrl(context.serviceUrlProvider);
            FilterParameters.SpatialFilter spatialFilter = spatialFilters.get(0);
            // With a GeoAnalytics URL, an ADSDataset is converted before reaching
            // SpatialFilterToolBDS while other types are passed unconverted; without a URL the
            // dataset is converted and filtered with SQL.
            if (geoanalyticsUrl.isPresent()) {
                if (dataset instanceof ADSDataset) {
                    HostedDataset hostedDataset = toHostedDataset(dataset);
                    return new SpatialFilterToolBDS(geoanalyticsUrl.get(), parameters, context,
                            hostedDataset, spatialFilter);
                }
                return new SpatialFilterToolBDS(geoanalyticsUrl.get(), parameters, context,
                        dataset, spatialFilter);
            } else {
                HostedDataset hostedDataset = toHostedDataset(dataset);
                return new FilterToolSQL(parameters, context, hostedDataset);
            }
        } else if (dataset instanceof RemoteDataset) {
            HostedDataset hostedDataset = toHostedDataset(dataset);
            return new FilterToolSQL(parameters, context, hostedDataset);
        } else if (dataset instanceof HostedDataset) {
            return new FilterToolSQL(parameters, context, (HostedDataset) dataset);
        } else if (dataset instanceof ADSDataset) {
            return new FilterToolADS(parameters, context, (ADSDataset) dataset);
        } else {
            throw new InvalidDatasetException();
        }
    }

    /**
     * HostedDataset and ADSDataset keep their native tools; after BDFS and BDSDataset.Joined are
     * rejected, every remaining type is converted and run through CalculateFieldToolSQL.
     */
    @Override
    protected Tool createCalculateFieldTool(CalculateFieldParameters parameters) {
        Dataset dataset = getDataset(parameters.dataset);
        if (dataset instanceof HostedDataset) {
            return new CalculateFieldToolSQL(parameters, context, (HostedDataset) dataset);
        } else if (dataset instanceof ADSDataset) {
            return new CalculateFieldToolADS(parameters, context, (ADSDataset) dataset);
        } else if (dataset instanceof BDFS || dataset instanceof BDSDataset.Joined) {
            throw getUnsupportedException("CalculateFieldTool", dataset.getClass().toString());
        }
        HostedDataset hostedDataset = toHostedDataset(dataset);
        return new CalculateFieldToolSQL(parameters, context, hostedDataset);
    }

    @Override
    protected Tool createLocateTool(LocateParameters parameters) {
        // Geocode requests resolve with the LOCATE_GEOCODE_MAX_FEATURES limit, no geometry field,
        // and the address field values as the distinctOn list; any other LocateParameters is cast
        // to LocateCoordinateParameters.
        if (parameters instanceof GeocodeParameters) {
            final Dataset dataset = getDataset(parameters.dataset,
                    ConfigManager.getSetting(Settings.LOCATE_GEOCODE_MAX_FEATURES),
                    LogCode.LOCATE_GEOCODE_MAX_FEATURES, null, new ArrayList<>(((GeocodeParameters) parameters).addressFields.values()));
            if (dataset instanceof BDFS || dataset instanceof BDSDataset.Joined) {
                throw getUnsupportedException("GeocodeTool", dataset.getClass().toString());
            }
            final HostedDataset hostedDataset = toHostedDataset(dataset);
            return new AGSGeocodeTool((GeocodeParameters) parameters, context, hostedDataset);
        } else {
            // The coordinate path rejects only BDFS before converting the dataset.
            final Dataset dataset = getDataset(parameters.dataset);
            if (dataset instanceof BDFS) {
                throw getUnsupportedException("LocateCoordinateTool", dataset.getClass().toString());
            }
            final HostedDataset hostedDataset = toHostedDataset(dataset);

            return new LocateCoordinateTool((LocateCoordinateParameters) parameters, context, hostedDataset);
        }
    }

    /**
     * Accepts only a BDFS dataset and throws for anything else.
     */
    protected Tool copyToDatastoreTool(CopyToDatastoreParameters parameters) {
        final Dataset dataset = getDataset(parameters.dataset);
        if (dataset instanceof BDFS) {
            return new CopyToDatastoreTool(parameters, context, (BDFS) dataset);
        } else {
            throw getUnsupportedException("CopyToDatastoreTool", dataset.getClass().toString());
        }
    }

    /**
     * polygonDataset is optional; when its id is null the null dataset is passed on and decides
     * the routing below.
     */
    @Override
    protected Tool spatialAggregateTool(SpatialAggregateParameters parameters, boolean persist) {
        final Dataset dataset = getDataset(parameters.dataset);
        final Dataset polygonDataset = parameters.polygonDataset != null ? getDataset(parameters.polygonDataset) : null;
        return getSpatialAggregateTool(parameters, dataset, polygonDataset, persist);
    }

    private Tool<SpatialAggregateParameters> getSpatialAggregateTool(SpatialAggregateParameters parameters, Dataset dataset,
                                                                     Dataset polygonDataset, boolean persist) {
        // instanceof is false for null, so a missing polygon dataset passes this check; the error
        // always names the main dataset's class, even when the polygon dataset is the Joined one.
        if (dataset instanceof BDSDataset.Joined || polygonDataset instanceof BDSDataset.Joined) {
            throw getUnsupportedException("SpatialAggregateTool", dataset.getClass().toString());
        }
        // The GeoAnalytics route is considered when there is no polygon dataset or either dataset
        // is a big data type.
        if (polygonDataset == null
                || AGSUtils.bigDataType(dataset) || AGSUtils.bigDataType(polygonDataset)) {

            Optional<String> geoanalyticsUrl = context.portal.getGeoAnalyticsUrl(context.serviceUrlProvider);
            if (geoanalyticsUrl.isPresent()) {
                // The polygon dataset is checked first, so when both are ADSDataset only the
                // polygon dataset is converted before SpatialAggregateGA.
                if (polygonDataset != null && polygonDataset instanceof ADSDataset) {
                    HostedDataset hostedDataset = toHostedDataset(polygonDataset);
                    return new SpatialAggregateGA(geoanalyticsUrl.get(), parameters, context, dataset, hostedDataset);
                } else if (dataset instanceof ADSDataset) {
                    HostedDataset hostedDataset = toHostedDataset(dataset);
                    return new SpatialAggregateGA(geoanalyticsUrl.get(), parameters, context, hostedDataset, polygonDataset);
                } else {
                    return new SpatialAggregateGA(geoanalyticsUrl.get(), parameters, context, dataset, polygonDataset);
                }
            } else {
                // Without a GeoAnalytics URL both datasets are converted and the plain
                // SpatialAggregate tool is used, which also receives persist.
                HostedDataset left = toHostedDataset(dataset);
                HostedDataset right = toHostedDataset(polygonDataset);
                return new SpatialAggregate(parameters, context, left, right, persist);
            }
        } else if (dataset instanceof ADSDataset && polygonDataset instanceof ADSDataset) {
            return new SpatialAggregateADS(parameters, context, (ADSDataset) dataset, (ADSDataset) polygonDataset, persist);
        } else {
            HostedDataset left = toHostedDataset(dataset);
            HostedDataset right = toHostedDataset(polygonDataset);
            return new SpatialAggregate(parameters, context, left, right, persist);
        }
    }

    /**
     * Adds one step to the base resolution: a RemoteDataset or BDSDataset.Simple whose feature
     * layer query has statistics is imported right away, so the caller receives the import result
     * instead of the remote or BDS dataset.
     */
    @Override
    protected Dataset getDataset(String id, Integer featureLimit, LogCode limitExceededLogCode, String limitOnGeoField, List<String> distinctOn) {
        Dataset dataset = super.getDataset(id, featureLimit, limitExceededLogCode, limitOnGeoField, distinctOn);
        boolean importRemoteDataset = dataset instanceof RemoteDataset && (((RemoteDataset) dataset).getFeatureLayerQuery().hasStatistics());
        boolean importBDSDataset = dataset instanceof BDSDataset.Simple && (((BDSDataset.Simple) dataset).getFeatureLayerQuery().hasStatistics());

        // No field list is given to this import, unlike toHostedDataset calls that name the
        // columns they need.
        return (importRemoteDataset || importBDSDataset) ?
                ImportUtils.importDataset(dataset, relationalDataStoreService, (FeatureServiceServiceAGS) context.featureServiceService, context.portal, context.serviceUrlProvider)
                : dataset;
    }

    /**
     * ADSDataset gets BoxPlotToolADS with a fixed true flag; other types are used directly if
     * hosted, or converted with only the category and value fields.
     */
    protected Tool createBoxPlotTool(BoxPlotParameters parameters) {
        final Dataset dataset = getDataset(parameters.dataset);
        if (dataset instanceof ADSDataset) {
            return new BoxPlotToolADS(parameters, context, (ADSDataset) dataset, true);
        } else {
            HostedDataset hostedDataset = dataset instanceof HostedDataset ? (HostedDataset) dataset : toHostedDataset(dataset, parameters.categoryField, parameters.valueField);
            return new BoxPlotToolSQL(parameters, context, hostedDataset);
        }
    }

    /**
     * Wraps ImportUtils.importDataset with this factory's store and context; with no fields given,
     * the varargs array is empty. The cast requires context.featureServiceService to be a
     * FeatureServiceServiceAGS, or it throws ClassCastException.
     */
    private HostedDataset toHostedDataset(Dataset dataset, String... fields) {
        return ImportUtils.importDataset(dataset, relationalDataStoreService, (FeatureServiceServiceAGS)context.featureServiceService, context.portal, context.serviceUrlProvider, fields);
    }

    /**
     * Builds but does not throw the exception; callers throw it, with the map recording the tool
     * name and the dataset or source class string.
     */
    private InsightsException getUnsupportedException(String toolName, String type) {
        return new InsightsException(LogCode.UNSUPPORTED_DATASET_TYPE, ImmutableMap.of(
                "type", type,
                "tool", toolName
        ));
    }

    /**
     * No dataset is resolved or checked; the parameters and context go straight to CopyTool.
     */
    protected Tool createCopyTool(CopyParameters parameters) {
        return new CopyTool(parameters, context);
    }
}
