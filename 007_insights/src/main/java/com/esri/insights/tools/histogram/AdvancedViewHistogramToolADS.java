/*
 * Computes a histogram by having the catalog build a histogram view over the source analytic
 * dataset, instead of calling the dialect's own histogram query. The inherited
 * HistogramToolADS.execute sets outDataset and gathers the field statistics and bin count before
 * calling runAdvancedCapabilities here. With persist set, the view is stored as a cached dataset.
 * Otherwise its rows are read back into an in-memory feature set dataset whose fields mirror the
 * view's feature layer.
 */
package com.esri.insights.tools.histogram;

import com.esri.ads.dialect.IAdvancedCapabilities;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.insights.Context;
import com.esri.insights.FeatureLayer;
import com.esri.insights.config.ConfigManager;
import com.esri.insights.config.Settings;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.datasets.SimpleDataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.ADSViewCreator;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.utils.ADSCacheUtil;
import com.esri.insights.utils.ADSDatasetQueryUtil;
import com.esri.insights.utils.JsonSerializable;
import com.esri.insights.utils.MinMaxCount;
import com.esri.insights.utils.Prefix;
import com.esri.insights.utils.TransferingQueue;

import java.util.List;
import java.util.stream.Collectors;

public class AdvancedViewHistogramToolADS extends HistogramToolADS {
    /**
     * Kept here because the cache call needs the context when persisting.
     */
    private final Context context;

    public AdvancedViewHistogramToolADS(HistogramParameters parameters, Context context, ADSDataset<? extends Dataset.Field> dataset, boolean persist) {
        super(parameters, context, dataset, persist);
        this.context = context;
    }

    @Override
    protected Dataset runAdvancedCapabilities(IAdvancedCapabilities dialect,
                                              FeatureLayerInfo featureLayerInfo,
                                              IField field,
                                              MinMaxCount fieldStats,
                                              int bins) throws Exception {
        AnalyticDataset analyticDataset = dataset.getAnalyticDataset();
        RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(analyticDataset.sourceCatalog);

        // The view is defined from the field name, the chosen bin count and the statistics' min
        // and max as doubles.
        AdvHistogramProperties advProps = new AdvHistogramProperties(
                params.field,
                bins,
                fieldStats.getDoubleMin(),
                fieldStats.getDoubleMax());

        AnalyticDataset viewDataset = new ADSViewCreator(analyticDataset)
                .createAdvancedType(advProps, AnalyticDataset.AdvancedType.histogram);

        // Any failure from caching or reading the view is rethrown unchecked, with the original
        // exception as its cause.
        try {
            if (persist) {
                // Cached under a "Hist" prefix, carrying over the source's required items and
                // usage ids.
                return ADSCacheUtil.cacheDataset(outDataset, context, viewDataset, dataset.getRequiredItems(), dataset.getUsageIds(), new Prefix("Hist")).getDataset();
            } else {
                return returnResultSetDataset(relationalCatalogInfo, viewDataset);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Dataset returnResultSetDataset(RelationalCatalogInfo rsInfo,
                                           AnalyticDataset viewDataset) throws Exception {
        // The record cap comes from the MAX_ADS_RECORD_COUNT setting, which must be stored as an
        // Integer or the cast throws ClassCastException.
        FeatureLayerInfo featureLayer = ADSConfigManager.getFeatureLayer(rsInfo, viewDataset, (Integer) ConfigManager.getSetting(Settings.MAX_ADS_RECORD_COUNT));
        List<String> fields = featureLayer.getFields().stream().map(IField::getName).collect(Collectors.toList());
        // Every column the view's feature layer reports is requested, and toList drains the whole
        // queue into memory.
        TransferingQueue<FeatureLayer.Feature> featureIterator = ADSDatasetQueryUtil
                .queryAllIteratorNoCount(viewDataset, fields);
        SimpleDataset featureSetDataset = DatasetFactory.
                createFeatureSetDataset(outDataset, dataset.getName(),
                        featureIterator.toList(),
                        workspace);
        // Field types are mapped by enum name, so a dialect type with no esriFieldType constant of
        // the same name makes valueOf throw IllegalArgumentException.
        featureLayer.getFields().forEach(f -> featureSetDataset.addField(f.getName(), f.getAlias(), esriFieldType.valueOf(f.getType().name())));
        return featureSetDataset;
    }

    /**
     * Histogram definition handed to the view creator; unlike the dialect-facing class in
     * HistogramToolADS, it holds the field by name and extends JsonSerializable.
     */
    private static class AdvHistogramProperties extends JsonSerializable {
        String field;
        int bins;
        final double min;
        final double max;

        AdvHistogramProperties(String field, int bins, double min, double max) {
            this.field = field;
            this.bins = bins;
            this.min = min;
            this.max = max;
        }

        public String getField() {
            return field;
        }

        public int getBins() {
            return bins;
        }

        public double getMin() {
            return min;
        }

        public double getMax() {
            return max;
        }
    }
}
