/*
 * Builds regression output for a dataset held in an analytic store. generateDataset creates an
 * advanced view of the requested type over the source, queries every record through a queue, and
 * hands that queue to the subclass's iteratorFeatureSet. It then wraps the returned features and
 * field definitions in a feature-set dataset in the context workspace. The static field helpers
 * describe the three output columns: object id, formula string and r2. getValue and
 * getValueFromMatrix turn one coefficient of a column matrix into a term of a formula string.
 */
package com.esri.insights.tools.regression;

import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.insights.Context;
import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.config.ConfigManager;
import com.esri.insights.config.Settings;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.datasets.FeatureSetDataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.tools.ADSTool;
import com.esri.insights.tools.ToolParameters;
import com.esri.insights.tools.adddata.FeatureSet;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.ADSViewCreator;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.utils.ADSDatasetQueryUtil;
import com.esri.insights.utils.JsonSerializable;
import com.esri.insights.utils.Prefix;
import com.esri.insights.utils.TransferingQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * Common utilities for regression tools that manage ADS
 */
public abstract class RegressionToolADS<T extends ToolParameters> extends ADSTool<T> {

    /**
     * Output column names, used alike by getCopyFields and getFields; VARIANCE holds the column
     * name "r2".
     */
    protected final static String OUT_OID = "f__oid__";
    protected final static String FX = "fx";
    protected final static String VARIANCE = "r2";

    protected final ADSDataset dataset;
    protected Context context;
    /**
     * The context is kept in this class as well because generateDataset reads context.workspace
     * from it.
     */
    public RegressionToolADS(T parameters, Context context, ADSDataset dataset) {
        super(parameters, context);
        this.context = context;
        this.dataset = dataset;
    }

    abstract protected Prefix getPrefix();

    /**
     * Called once per generateDataset with the queue of view records; the features and fields it
     * returns become the output dataset's content and schema.
     */
    protected abstract FeatureSet iteratorFeatureSet(TransferingQueue<FeatureLayer.Feature> features) throws Exception;

    protected Dataset generateDataset(AnalyticDataset.AdvancedType advancedType, JsonSerializable props,
                                      String outDataset) throws Exception {
        AnalyticDataset analyticDataset = dataset.getAnalyticDataset();
        // Everything after this step reads from the new view, not from the source dataset.
        AnalyticDataset viewDataset = new ADSViewCreator(analyticDataset).createAdvancedType(props, advancedType);
        RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(analyticDataset.sourceCatalog);

        // The number of records the layer returns is capped by the MAX_ADS_RECORD_COUNT setting.
        FeatureLayerInfo featureLayer = ADSConfigManager.getFeatureLayer(relationalCatalogInfo, viewDataset, ConfigManager.getSetting(Settings.MAX_ADS_RECORD_COUNT));

        // Field names come from the view's feature layer, so the query asks for every column the
        // view exposes.
        List<String> fields = featureLayer.getFields().stream().map(IField::getName).collect(Collectors.toList());

        // Records are streamed through the queue without a prior count query; iteratorFeatureSet
        // consumes them.
        TransferingQueue<FeatureLayer.Feature> featureIterator = ADSDatasetQueryUtil.queryAllIteratorNoCount(viewDataset, fields);

        FeatureSet featureSet = iteratorFeatureSet(featureIterator);

        FeatureSetDataset featureSetDataset = DatasetFactory.createFeatureSetDataset(outDataset, dataset.getName(), featureSet.features, context.workspace);
        // The dataset is created from features first and then gets one field per FeatureSet field,
        // with the same name, alias and type.
        featureSet.fields.forEach(field -> featureSetDataset.addField(field.name, field.alias, field.type));
        return featureSetDataset;
    }

    /**
     * Returns the fields in the order oid, fx, r2, which matches getFields even though they are
     * created in a different order.
     */
    protected List<Dataset.Field> getCopyFields(FeatureSetDataset featureSetDataset) {
        Dataset.Field fx = featureSetDataset.createField(FX, FX, esriFieldType.esriFieldTypeString);
        Dataset.Field r2 = featureSetDataset.createField(VARIANCE, VARIANCE, esriFieldType.esriFieldTypeDouble);
        Dataset.Field oid = featureSetDataset.createField(OUT_OID, OUT_OID, esriFieldType.esriFieldTypeOID);

        List<Dataset.Field> copyFields = new ArrayList<>();
        copyFields.add(oid);
        copyFields.add(fx);
        copyFields.add(r2);
        return copyFields;
    }

    protected List<FeatureClass.Field> getRegressionFields() {
        return getFields();
    }

    public static List<FeatureClass.Field> getFields() {
        List<FeatureClass.Field> fields = new ArrayList<>();
        FeatureClass.Field oid = new FeatureClass.Field();
        oid.name = OUT_OID;
        oid.alias = OUT_OID;
        oid.type = esriFieldType.esriFieldTypeOID;
        fields.add(oid);

        FeatureClass.Field fx = new FeatureClass.Field();
        fx.name = FX;
        fx.alias = FX;
        fx.type = esriFieldType.esriFieldTypeString;
        fields.add(fx);

        FeatureClass.Field r2 = new FeatureClass.Field();
        r2.name = VARIANCE;
        r2.alias = VARIANCE;
        r2.type = esriFieldType.esriFieldTypeDouble;
        fields.add(r2);
        return fields;
    }

    /**
     * The first term is the bare number; each later term carries its sign as an operator. For
     * example, coefficients 2.5 and -1.0 give "2.5" then " - 1.0". Double.toString may use
     * exponent form, for example 1.0E-5.
     */
    protected static String getValue(int index, RealMatrix coef, boolean first) {
        double v = coef.getEntry(index, 0);
        if (first == true) {
            return Double.toString(v);
        } else {
            if (v < 0) {
                return " - " + -v;
            } else {
                return " + " + v;
            }
        }
    }

    /**
     * Same sign handling, but with fixed 15-decimal formatting. For example, -0.5 as a later term
     * gives " - 0.500000000000000". String.format uses the default locale, so the decimal
     * separator follows it.
     */
    public static String getValueFromMatrix(int index, RealMatrix coef, boolean first) {
        double v = coef.getEntry(index, 0);
        String formatter = "%.15f";
        if (first == true) {
            return String.format(formatter, v);
        } else {
            if (v < 0) {
                return " - " + String.format(formatter, -v);
            } else {
                return " + " + String.format(formatter, v);
            }
        }
    }
}
