/*
 * Computes box-plot statistics for one value field, optionally split by a category field, by
 * asking the dataset's database dialect to run its native box-plot query. execute records the
 * output name, opens the dialect for the dataset's catalog and requires it to offer advanced
 * capabilities. useADSNative then resolves the requested fields on the feature layer and hands
 * them to runAdvancedCapability. The base version reads the returned rows by fixed column
 * position, turns each row into a feature holding quartiles, extremes and outlier counts, and
 * wraps the features in a feature-set dataset. Subclasses override runAdvancedCapability to build
 * views instead, keeping the same validation steps.
 */
package com.esri.insights.tools.boxplot;

import com.esri.ads.dialect.IAdvancedCapabilities;
import com.esri.ads.dialect.IFeatureLayerSupport;
import com.esri.ads.dialect.advancedCapabilities.IBoxPlotParameters;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.ads2.factory.DialectRegistry;
import com.esri.insights.Context;
import com.esri.insights.FeatureLayer;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.datasets.SimpleDataset;
import com.esri.insights.tools.ADSTool;
import com.esri.insights.tools.adddata.FeatureSet;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.AnalyticDataset;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class BoxPlotToolADS extends ADSTool<BoxPlotParameters> {

    /**
     * Source dataset, read both here and by the subclasses' overrides.
     */
    protected final ADSDataset<? extends Dataset.Field> dataset;
    private final boolean persist;
    /**
     * Output dataset name, null until execute stores it, so runAdvancedCapability and its
     * overrides depend on being reached through execute.
     */
    protected String outDataset;

    public BoxPlotToolADS(BoxPlotParameters params, Context context, ADSDataset<? extends Dataset.Field> dataset, boolean persist) {
        super(params, context);
        this.dataset = dataset;
        this.persist = persist;
    }

    protected Dataset execute(String outDataset) {
        this.outDataset = outDataset;
        AnalyticDataset analyticDataset = dataset.getAnalyticDataset();

        // The dialect is closed when this block ends, which is after the result dataset has been
        // built.
        try (IFeatureLayerSupport dialect = getDialect(analyticDataset)) {
            // The cast to IAdvancedCapabilities in useADSNative depends on this check having
            // passed.
            if (!(dialect instanceof IAdvancedCapabilities)) {
                throw new RuntimeException("Boxplot tool unavailable for this dataset");
            }

            return useADSNative(analyticDataset, dialect);
        } catch (Exception e) {
            // Every failure reaches the caller as this message with the cause attached, including
            // the capability check above.
            throw new RuntimeException("Error: unable to complete box-plot operation", e);
        }
    }

    private Dataset useADSNative(AnalyticDataset analyticDataset, IFeatureLayerSupport dialect) throws Exception {

        RelationalCatalogInfo rcs = ADSConfigManager.getRCS(analyticDataset.sourceCatalog);
        FeatureLayerInfo fl = ADSConfigManager.getFeatureLayer(rcs, analyticDataset, null);
        // Fields are matched by exact, case-sensitive name, and the first match wins.
        IField valueField = fl.getFields().stream()
            .filter(f -> f.getName().equals(params.valueField))
            .findFirst().orElse(null);
        IField categoryField = fl.getFields().stream()
            .filter(f -> f.getName().equals(params.categoryField))
            .findFirst().orElse(null);

        // The value field is always required, but a missing category field is an error only when
        // one was requested. When no category is requested, categoryField stays null and is passed
        // on as null.
        if (valueField == null || (categoryField == null && params.categoryField != null)) {
            throw new RuntimeException("Error: Field not found");
        }

        return runAdvancedCapability((IAdvancedCapabilities) dialect, fl, valueField, categoryField);
    }

    protected Dataset runAdvancedCapability(IAdvancedCapabilities dialect, FeatureLayerInfo fl, IField valueField, IField categoryField) throws Exception {
        // The result set is closed once conversion finishes, and a null result means the dialect
        // returned no box plot.
        try (ResultSet rs = dialect.boxPlot(fl, new AdvBoxPlotProperties(valueField, categoryField, params.whiskerLength))) {
            if (rs == null) {
                throw new RuntimeException("Boxplot tool unavailable for this dataset");
            }
            return convertRSToDataset(rs);
        }
    }

    private Dataset convertRSToDataset(ResultSet rs) throws Exception {

        FeatureSet featureSet = new FeatureSet();
        // The output schema comes from BoxPlotUtils, which is given the source's category field,
        // or null when no category was requested.
        featureSet.fields = BoxPlotUtils.getFields(params.categoryField != null ? dataset.getField(params.categoryField) : null);
        featureSet.features = new LinkedList<>();
        // Object ids are assigned from 1 in row order, so the third row gets objectid 3.
        int oid = 0;
        while (rs.next()) {
            oid++;
            // Each column is read at its enum ordinal. For example, series is column 1, lowMin is
            // column 2 and highCount is column 12.
            Object series = rs.getObject(BoxPlotFieldOrder.series.ordinal());
            Number minimum = (Number) rs.getObject(BoxPlotFieldOrder.minimum.ordinal());
            Number maximum = (Number) rs.getObject(BoxPlotFieldOrder.maximum.ordinal());
            // getInt returns 0 for SQL NULL, so a missing count reads as 0, while the statistics
            // read with getObject stay null.
            int lowCount = rs.getInt(BoxPlotFieldOrder.lowCount.ordinal());
            Number lowMax = (Number) rs.getObject(BoxPlotFieldOrder.lowMax.ordinal());
            Number lowMin = (Number) rs.getObject(BoxPlotFieldOrder.lowMin.ordinal());
            Number q1 = (Number) rs.getObject(BoxPlotFieldOrder.q1.ordinal());
            Number median = (Number) rs.getObject(BoxPlotFieldOrder.median.ordinal());
            Number q3 = (Number) rs.getObject(BoxPlotFieldOrder.q3.ordinal());
            int highCount = rs.getInt(BoxPlotFieldOrder.highCount.ordinal());
            Number highMax = (Number) rs.getObject(BoxPlotFieldOrder.highMax.ordinal());
            Number highMin = (Number) rs.getObject(BoxPlotFieldOrder.highMin.ordinal());
            addFeature(featureSet.features, oid, series, minimum, maximum, lowCount, lowMin, lowMax, q1, median, q3, highCount, highMin, highMax);
        }
        if (!persist) {
            // The features are handed to the factory along with the source dataset's name and the
            // tool's workspace, and the schema fields are added to the created dataset afterwards.
            SimpleDataset featureSetDataset = DatasetFactory.createFeatureSetDataset(outDataset, dataset.getName(), featureSet.features, workspace);
            featureSet.fields.forEach(field -> featureSetDataset.addField(field.name, field.alias, field.type));
            return featureSetDataset;
        }
        SimpleDataset featureSetDataset = DatasetFactory.createFeatureSetDataset(outDataset, dataset.getName(), featureSet.features, workspace);
        featureSet.fields.forEach(field -> featureSetDataset.addField(field.name, field.alias, field.type));
        return featureSetDataset;
    }

    /**
     * Builds one feature's attribute map. The category attribute is added only when a category
     * field was requested, the same condition convertRSToDataset uses to choose the schema.
     */
    private void addFeature(List<FeatureLayer.Feature> features, int oid, Object series, Number minimum, Number maximum, int lowCount, Number lowMin, Number lowMax, Number q1, Number median, Number q3, int highCount, Number highMin, Number highMax) {
        FeatureLayer.Feature feature = new FeatureLayer.Feature();
        feature.attributes = new HashMap<>();
        feature.attributes.put("objectid", oid);
        if (params.categoryField != null) {
            feature.attributes.put("category", series);
        }
        feature.attributes.put("lowMin", lowMin);
        feature.attributes.put("lowMax", lowMax);
        feature.attributes.put("lowCount", lowCount);
        feature.attributes.put("minimum", minimum);
        feature.attributes.put("q1", q1);
        feature.attributes.put("median", median);
        feature.attributes.put("q3", q3);
        feature.attributes.put("maximum", maximum);
        feature.attributes.put("highMin", highMin);
        feature.attributes.put("highMax", highMax);
        feature.attributes.put("highCount", highCount);
        features.add(feature);
    }

    /**
     * Looks up the dialect registered for the dataset's source catalog, and the caller owns the
     * returned dialect and must close it.
     */
    protected IFeatureLayerSupport getDialect(AnalyticDataset analyticDataset) throws Exception {

        RelationalCatalogInfo rcs = ADSConfigManager.getRCS(analyticDataset.sourceCatalog);
        IFeatureLayerSupport dialect = DialectRegistry.getInstance().getIFeatureLayerSupport(rcs);
        if (dialect == null) throw new RuntimeException("Error: dialect not found");
        return dialect;
    }

    // ResultSet columns are 1-based, so the first constant shifts the ordinals of the real columns by one
    private enum BoxPlotFieldOrder {
        ordinalBumperForRSstartingAtOne,
        /**
         * The order of these constants fixes which result-set column each statistic is read from,
         * so it has to follow the column order of the dialect's box-plot result.
         */
        series, lowMin, lowMax, lowCount, minimum, q1, median, q3, maximum, highMin, highMax, highCount;
    }

    /**
     * Adapter that passes the resolved value and category fields and the whisker length to the
     * dialect, with categoryField null when no category was requested.
     */
    private static class AdvBoxPlotProperties implements IBoxPlotParameters {
        IField valueField;
        IField categoryField;
        double whiskerLength;

        AdvBoxPlotProperties(IField valueField, IField categoryField, double whiskerLength) {
            this.valueField = valueField;
            this.categoryField = categoryField;
            this.whiskerLength = whiskerLength;
        }

        @Override
        public IField getValueField() {
            return valueField;
        }

        @Override
        public double getWhiskerLength() {
            return whiskerLength;
        }

        @Override
        public IField getCategoryField() {
            return categoryField;
        }
    }
}
