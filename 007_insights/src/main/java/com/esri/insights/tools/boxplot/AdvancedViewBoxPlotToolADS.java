/*
 * Produces a box plot by defining it as a server-side advanced view over the source dataset and
 * caching that view, instead of reading box statistics row by row. The inherited execute still
 * opens and checks the dialect and resolves the fields, then calls the override below. The
 * override ignores those resolved arguments and works from the raw parameter names. outDataset
 * must already have been set by execute when the override runs.
 */
package com.esri.insights.tools.boxplot;

import com.esri.ads.dialect.IAdvancedCapabilities;
import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.insights.Context;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.tools.ads.ADSViewCreator;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.utils.ADSCacheUtil;
import com.esri.insights.utils.JsonSerializable;
import com.esri.insights.utils.Prefix;

public class AdvancedViewBoxPlotToolADS extends BoxPlotToolADS {

    private final Context context;

    public AdvancedViewBoxPlotToolADS(BoxPlotParameters params, Context context,
                                      ADSDataset<? extends Dataset.Field> dataset, boolean persist) {
        super(params, context, dataset, persist);
        this.context = context;
    }

    @Override
    protected Dataset runAdvancedCapability(IAdvancedCapabilities dialect,
                                            FeatureLayerInfo fl, IField valueField,
                                            IField categoryField) throws Exception {
        AnalyticDataset analyticDataset = dataset.getAnalyticDataset();
        // The view is described by field names and whisker length only, so the IField objects
        // resolved by the caller are not needed here.
        AdvBoxPlotProperties boxProps = new AdvBoxPlotProperties(params.valueField, params.categoryField, params.whiskerLength);
        AnalyticDataset viewDataset = new ADSViewCreator(analyticDataset).createAdvancedType(boxProps, AnalyticDataset.AdvancedType.boxplot);

        try {
            // Caching uses outDataset, stored by execute, as the output name and passes the
            // source's required items and usage ids along with the view.
            return ADSCacheUtil.cacheDataset(outDataset, context, viewDataset, dataset.getRequiredItems(), dataset.getUsageIds(), new Prefix("BoxPl")).getDataset();
        } catch (Exception e) {
            // Failures are rewrapped as unchecked, and execute then wraps them again under its
            // generic box-plot error message.
            throw new RuntimeException(e);
        }
    }

    /**
     * JSON-serializable description of the view, holding the value field name, the optional
     * category field name and the whisker length.
     */
    private static class AdvBoxPlotProperties extends JsonSerializable {

        public String valueField;
        public String categoryField;
        public double whiskerLength;

        AdvBoxPlotProperties(String valueField, String categoryField, double whiskerLength) {
            this.valueField = valueField;
            this.categoryField = categoryField;
            this.whiskerLength = whiskerLength;
        }
    }
}
