/*
 * Builds a histogram as a catalog view and returns it as a new ADS dataset published through a
 * feature service. The histogram view's fields are replaced with the standard histogram fields,
 * with the object id column renamed to esri_oid, and a plain view is wrapped around it. The result
 * dataset copies the source dataset's catalog service, items, usage ids, state, timestamp and
 * managed entities.
 */
package com.esri.insights.tools.histogram;

import com.esri.ads.dialect.IAdvancedCapabilities;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.insights.Context;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.ADSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.tools.ads.ADSViewCreator;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.utils.JsonSerializable;
import com.esri.insights.utils.MinMaxCount;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Histogram tool that returns its result as an ADS view backed by a feature service.
 */
public class HistogramToolReadOnly extends HistogramToolADS {
    /**
     * Output column names; the object id column is published as esri_oid.
     */
    public static final String OUT_OID = "esri_oid";
    public static final String OUT_BUCKET = "bucket";
    public static final String OUT_LOW = "low";
    public static final String OUT_HIGH = "high";
    public static final String OUT_STATISTIC = "freq";

    public HistogramToolReadOnly(HistogramParameters parameters, Context context, ADSDataset<? extends Dataset.Field> dataset, boolean persist) {
        super(parameters, context, dataset, persist);
    }

    @Override
    protected Dataset runAdvancedCapabilities(IAdvancedCapabilities dialect,
                                              FeatureLayerInfo featureLayerInfo,
                                              IField field,
                                              MinMaxCount fieldStats,
                                              int bins) throws Exception {
        AnalyticDataset analyticDataset = dataset.getAnalyticDataset();
        AdvHistogramProperties advProps = new AdvHistogramProperties(
                params.field,
                bins,
                fieldStats.getDoubleMin(),
                fieldStats.getDoubleMax());

        AnalyticDataset viewDataset = new ADSViewCreator(analyticDataset)
                .createAdvancedType(advProps, AnalyticDataset.AdvancedType.histogram);

        // Set before the wrapper view is created, since that view is built from viewDataset as it
        // stands.
        viewDataset.fields = getHistogramFields();
        viewDataset.uniqueIdFields = Arrays.asList(OUT_OID);
        AnalyticDataset wrapperView = new ADSViewCreator(viewDataset).create();

        // Reuses the source dataset's catalog service and metadata, but takes its name from
        // outDataset, which execute sets.
        ADSDataset resultDataset = ADSDatasetFactory.createADSDataset(
                outDataset,
                dataset.getName(),
                dataset.getRelationalCatalogService(),
                dataset.getRequiredItems(),
                dataset.getUsageIds(),
                dataset.getState(),
                dataset.getTimestamp(),
                dataset.getManagedEntities(),
                workspace);

        resultDataset.setAnalyticDataset(wrapperView);
        // The feature service is named hist_ followed by the histogram view's name.
        resultDataset.createFeatureService("hist_" + viewDataset.name, dataset.getName(), workspace, featureServiceService, null, null, false);
        return resultDataset;
    }

    /**
     * Maps each HistogramUtils field to a catalog field, keeping name, alias and type name. The
     * OID field is the exception: it becomes esri_oid with integer type, matching the unique id
     * set on the view.
     */
    private static List<AnalyticDataset.Field> getHistogramFields() {
        return HistogramUtils.getFields().stream().map(f -> {
            AnalyticDataset.CatalogField field = new AnalyticDataset.CatalogField();
            if (f.type == esriFieldType.esriFieldTypeOID) {
                field.name = OUT_OID;
                field.alias = OUT_OID;
                field.type = "esriFieldTypeInteger";
            } else {
                field.name = f.name;
                field.alias = f.alias;
                field.type = f.type.name();
            }
            return field;
        }).collect(Collectors.toList());
    }

    /**
     * Histogram definition for the view creator, holding the field by name rather than as an
     * IField.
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
