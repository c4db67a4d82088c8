/*
 * Produces a box plot as a read-only feature service over a chain of database views rather than as
 * materialized rows. runAdvancedCapability defines the boxplot advanced view, replaces its field
 * list with the box-plot schema keyed by an esri_oid column, and wraps it in a plain view. It
 * attaches that view to a new dataset copying the source's catalog, items, state and timestamp,
 * then publishes a feature service for it. The inherited execute still validates the dialect and
 * fields first and sets outDataset.
 */
package com.esri.insights.tools.boxplot;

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

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class BoxPlotToolReadOnly extends BoxPlotToolADS {

    /**
     * Name given to the output's object-id column, used both by getBoxplotFields and by
     * uniqueIdFields, so the two always agree.
     */
    private final static String OUT_OID = "esri_oid";

    public BoxPlotToolReadOnly(BoxPlotParameters params, Context context, ADSDataset<? extends Dataset.Field> dataset) {
        super(params, context, dataset, true);
    }

    @Override
    protected Dataset runAdvancedCapability(IAdvancedCapabilities dialect,
                                            FeatureLayerInfo fl, IField valueField, IField categoryField) throws Exception {

        AnalyticDataset ads = dataset.getAnalyticDataset();

        AdvBoxPlotProperties boxProps = new AdvBoxPlotProperties(params.valueField, params.categoryField,
                params.whiskerLength);
        AnalyticDataset viewDataset = new ADSViewCreator(ads).createAdvancedType(boxProps,
                AnalyticDataset.AdvancedType.boxplot);

        // The advanced view's field list is replaced, and esri_oid is declared as its unique id,
        // before the wrapper view is built from it.
        viewDataset.fields = getBoxplotFields();
        viewDataset.uniqueIdFields = Arrays.asList(OUT_OID);
        AnalyticDataset wrapperView = new ADSViewCreator(viewDataset).create();

        ADSDataset resultDataset = ADSDatasetFactory.createADSDataset(outDataset, this.dataset.getName(), this.dataset.getRelationalCatalogService(),
                this.dataset.getRequiredItems(), this.dataset.getUsageIds(), this.dataset.getState(), this.dataset.getTimestamp(),
                this.dataset.getManagedEntities(), workspace);
        resultDataset.setAnalyticDataset(wrapperView);
        // The service name uses the advanced view's name, not the wrapper's, prefixed with
        // boxplot_.
        resultDataset.createFeatureService("boxplot_"+viewDataset.name, this.dataset.getName(), workspace, featureServiceService, null, null, false);

        return resultDataset;
    }

    /**
     * Converts BoxPlotUtils' schema into catalog fields. A field of type esriFieldTypeOID becomes
     * esri_oid with type string esriFieldTypeInteger, while every other field keeps its name,
     * alias and the name of its type constant.
     */
    private List<AnalyticDataset.Field> getBoxplotFields() {

        String category = params.categoryField;
        return BoxPlotUtils.getFields(category != null ? dataset.getField(category) : null)
                .stream()
                .map(f -> {
                    AnalyticDataset.CatalogField outField = new AnalyticDataset.CatalogField();
                    if (f.type == esriFieldType.esriFieldTypeOID) {
                        outField.name = OUT_OID;
                        outField.alias = OUT_OID;
                        outField.type = "esriFieldTypeInteger";
                    } else {
                        outField.name = f.name;
                        outField.alias = f.alias;
                        outField.type = f.type.name();
                    }
                    return outField;
                })
                .collect(Collectors.toList());
    }

    /**
     * JSON-serializable view description holding the value and category field names and the
     * whisker length.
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
