/*
 * Computes a histogram of one field of an ADS-backed dataset through the data source's own
 * histogram support. execute stores the output name, opens the catalog's dialect and requires it
 * to offer advanced capabilities. useADSNative then resolves the field, gathers its min, max and
 * count, and picks the bin count. It passes these to runAdvancedCapabilities, which subclasses
 * override. The base version runs the dialect's histogram query and turns its rows into a feature
 * set dataset, inserting zero-frequency buckets for numbers the query skipped.
 */
package com.esri.insights.tools.histogram;

import com.esri.ads.dialect.IAdvancedCapabilities;
import com.esri.ads.dialect.IFeatureLayerSupport;
import com.esri.ads.dialect.advancedCapabilities.IHistogramParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.insights.Context;
import com.esri.insights.FeatureLayer;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.datasets.FeatureSetDataset;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.ADSTool;
import com.esri.insights.tools.adddata.FeatureSet;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.utils.ADSDatasetQueryUtil;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.MinMaxCount;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class HistogramToolADS extends ADSTool<HistogramParameters> {

    protected final ADSDataset<? extends Dataset.Field> dataset;
    protected final boolean persist;
    //initialized in execute method
    protected String outDataset;
    /**
     * Scale for the bucket width division, so the BigDecimal quotient keeps 38 fractional digits.
     */
    private static final int SQL_DECIMAL_PLACES = 38;

    public HistogramToolADS(HistogramParameters parameters, Context context, ADSDataset<? extends Dataset.Field> dataset, boolean persist) {
        super(parameters, context);
        this.dataset = dataset;
        this.persist = persist;
    }

    @Override
    protected Dataset execute(String outDataset) {
        this.outDataset = outDataset;
        AnalyticDataset analyticDataset = dataset.getAnalyticDataset();
        // The dialect is closed when this block ends, so all work with it must finish inside
        // useADSNative; an InsightsException for an unsupported dialect is also caught and
        // wrapped.
        try (IFeatureLayerSupport dialect = getDialect(analyticDataset)) {
            if (dialect instanceof IAdvancedCapabilities) {
                return useADSNative(analyticDataset, dialect);
            } else {
                throw new InsightsException(LogCode.UNSUPPORTED_DATASET_TYPE);
            }
        } catch (Exception e) {
            throw new RuntimeException("Error: unable to complete histogram operation", e);
        }
    }

    protected Dataset useADSNative(AnalyticDataset analyticDataset, IFeatureLayerSupport dialect) throws Exception {

        RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(analyticDataset.sourceCatalog);
        FeatureLayerInfo featureLayerInfo = ADSConfigManager.getFeatureLayer(relationalCatalogInfo, analyticDataset, null);

        // The field must equal params.field exactly, case included, and the first match is used.
        IField field = featureLayerInfo.getFields().stream().filter(f -> f.getName().equals(params.field)).findFirst().orElse(null);
        if (field == null) {
            throw new RuntimeException("Error: Field not found");
        }
        MinMaxCount fieldStats = ADSDatasetQueryUtil.getFieldStatistics(featureLayerInfo, relationalCatalogInfo, params.field, null);
        // The bin count comes from HistogramUtils, given the requested bins and the counted
        // values.
        int bins = HistogramUtils.getNumberOfBins(params.bins, fieldStats.getCount());

        return runAdvancedCapabilities((IAdvancedCapabilities) dialect, featureLayerInfo, field, fieldStats, bins);
    }

    protected Dataset runAdvancedCapabilities(IAdvancedCapabilities dialect,
                                              FeatureLayerInfo featureLayerInfo,
                                              IField field,
                                              MinMaxCount fieldStats,
                                              int bins) throws Exception {


        // The result set is closed when the block exits, after convertRSToDataset has read every
        // row.
        try (ResultSet rs = dialect.histogram(featureLayerInfo, new AdvHistogramProperties(
                field,
                bins,
                fieldStats.getDoubleMin(),
                fieldStats.getDoubleMax()
        ))) {
            // A null result set is treated as the dialect not supporting histograms for this
            // dataset.
            if (rs != null) {
                return convertRSToDataset(rs,
                        fieldStats.getDoubleMin(),
                        fieldStats.getDoubleMax(), bins);
            } else {
                throw new InsightsException(LogCode.UNSUPPORTED_DATASET_TYPE);
            }
        }
    }

    /**
     * Rows are expected in ascending order with 1-based bucket numbers. Each missing bucket before
     * a row is added with frequency 0 and bounds stepped from the previous high. For example, min
     * 0, max 10 and 5 bins give a step of 2. Rows for bucket 1 (0 to 2) and bucket 3 (4 to 6) then
     * yield an inserted bucket 2 from 2 to 4.
     */
    private Dataset convertRSToDataset(ResultSet rs, Double min, Double max, int bins) throws Exception {
        FeatureSet featureSet = new FeatureSet();
        featureSet.fields = HistogramUtils.getFields();
        featureSet.features = new LinkedList<>();

        //compute intermediate buckets
        BigDecimal lastHigh = new BigDecimal(min);
        // Bucket width is (max - min) / bins; bins of 0 makes the division throw
        // ArithmeticException.
        BigDecimal step = new BigDecimal(max).subtract(lastHigh).divide(
                BigDecimal.valueOf(bins),
                SQL_DECIMAL_PLACES,
                RoundingMode.HALF_UP);
        while (rs.next()) {
            int bucket = rs.getInt(HistogramFieldOrder.bucket.ordinal());
            // Fills gaps while fewer than bucket - 1 features exist, so the row itself lands at
            // position bucket.
            while (featureSet.features.size() < bucket - 1) {
                addFeature(featureSet.features, featureSet.features.size() + 1, 0, lastHigh, lastHigh.add(step));
                lastHigh = lastHigh.add(step);
            }

            int frequency = rs.getInt(HistogramFieldOrder.frequency.ordinal());
            Object low = rs.getObject(HistogramFieldOrder.low.ordinal());
            Object high = rs.getObject(HistogramFieldOrder.high.ordinal());
            addFeature(featureSet.features, bucket, frequency, low, high);

            // The next filler bucket starts from this row's high, parsed from its string form, so
            // high must be non-null and numeric.
            lastHigh = new BigDecimal(high.toString());
        }
        FeatureSetDataset featureSetDataset = DatasetFactory.
                createFeatureSetDataset(outDataset, dataset.getName(),
                        featureSet.features,
                        workspace);
        featureSet.fields.forEach(field -> {
            featureSetDataset.addField(field.name, field.alias, field.type);
        });
        return featureSetDataset;
    }

    /**
     * The bucket number doubles as the object id in f__oid__. Filler buckets carry BigDecimal
     * bounds, while returned rows keep whatever objects the driver supplied.
     */
    private static void addFeature(List<FeatureLayer.Feature> features, int bucket, int freq, Object left, Object right) {
        FeatureLayer.Feature feature = new FeatureLayer.Feature();
        feature.attributes = new HashMap<>();
        feature.attributes.put("bucket", bucket);
        feature.attributes.put("f__oid__", bucket);
        feature.attributes.put("freq", freq);
        feature.attributes.put("low", left);
        feature.attributes.put("high", right);
        features.add(feature);
    }

    /**
     * Finds the registered dialect for the dataset's source catalog and fails if there is none.
     */
    protected IFeatureLayerSupport getDialect(AnalyticDataset analyticDataset) throws Exception {
        RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(analyticDataset.sourceCatalog);
        IFeatureLayerSupport dialect = DialectRegistry.getInstance().getIFeatureLayerSupport(relationalCatalogInfo);
        if (dialect == null) {
            throw new RuntimeException("Error: dialect not found");
        }
        return dialect;
    }

    /**
     * Parameters for the dialect's histogram call, carrying the resolved IField rather than a
     * field name.
     */
    private static class AdvHistogramProperties implements IHistogramParameters {
        IField field;
        int bins;
        final double min;
        final double max;

        AdvHistogramProperties(IField field, int bins, double min, double max) {
            this.field = field;
            this.bins = bins;
            this.min = min;
            this.max = max;
        }

        @Override
        public IField getField() {
            return field;
        }

        @Override
        public int getBins() {
            return bins;
        }

        @Override
        public double getMin() {
            return min;
        }

        @Override
        public double getMax() {
            return max;
        }
    }

    /**
     * Ordinals serve as JDBC column indexes, which start at 1, so unused pads position 0 and
     * bucket, frequency, low and high read columns 1 to 4.
     */
    private enum HistogramFieldOrder {unused, bucket, frequency, low, high}
}
