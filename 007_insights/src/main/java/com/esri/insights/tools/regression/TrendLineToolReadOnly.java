/*
 * Produces a trend line for a dataset by one of two routes chosen in execute. Polynomial lines of
 * order above 1 are computed through AdvancedViewTrendLineToolADS into a feature-set dataset.
 * Every other case is pushed down to the store as a regression advanced view. That view's columns
 * are set to object id, intercept, slope and r2, the view is wrapped twice, and the outer wrap's
 * columns are replaced by a calculated formula string plus r2. The result is a new dataset with
 * its own feature service. Exponential lines first require the y field's minimum to be positive.
 */
package com.esri.insights.tools.regression;

import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.insights.Context;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.ADSDatasetFactory;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.datasets.FeatureSetDataset;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.ADSTool;
import com.esri.insights.tools.adddata.FeatureSet;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.ADSViewCreator;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.tools.trendline.TrendLineParameters;
import com.esri.insights.utils.ADSDatasetQueryUtil;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.JsonSerializable;
import com.esri.insights.utils.MinMaxCount;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class TrendLineToolReadOnly extends ADSTool<TrendLineParameters> {

    //object id field of the regression advanced view
    private static final String OUT_OID = "esri_oid";

    /**
     * Column names the regression view is declared to expose; the SQL in trendLineFields refers to
     * SLOPE and INTERCEPT by these names.
     */
    private static final String SLOPE = "slope";
    private static final String INTERCEPT = "intercept";
    private static final String R2 = "r2";
    private static final String FX = "fx";
    protected final ADSDataset dataset;
    /**
     * Set by execute before either route runs; both routes name the result with it.
     */
    protected String outDataset;

    public TrendLineToolReadOnly(TrendLineParameters parameters, Context context, ADSDataset dataset) {
        super(parameters, context);
        this.dataset = dataset;

        // A missing order defaults to 1, so the order comparison in execute never unboxes null.
        if (params.order == null) {
            params.order = 1;
        }
    }

    protected Dataset execute(String outDataset) {
        this.outDataset = outDataset;
        try {
            // For example, polynomial order 2 takes the API route, while polynomial order 1,
            // linear and exponential take the store route.
            if (params.type == TrendLineParameters.trendLineType.polynomial && params.order > 1) {
                return trendlineFromAPI();
            } else {
                return trendlineFromADS();
            }
        } catch (InsightsException e) {
            // InsightsException passes through unchanged so its log code reaches the caller; any
            // other failure is wrapped with a generic message.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Error: unable to complete trendline operation", e);
        }
    }

    private Dataset trendlineFromAPI() throws Exception {
        FeatureSet featureSet = AdvancedViewTrendLineToolADS.polynomialFeatureSet(dataset, params);
        // Same dataset-building pattern as RegressionToolADS.generateDataset: features first, then
        // one field per FeatureSet field.
        FeatureSetDataset featureSetDataset = DatasetFactory.createFeatureSetDataset(outDataset, dataset.getName(), featureSet.features, workspace);
        featureSet.fields.forEach(field -> featureSetDataset.addField(field.name, field.alias, field.type));
        return featureSetDataset;
    }

    private Dataset trendlineFromADS() throws Exception {
        if (params.type == TrendLineParameters.trendLineType.exponential) {
            // Validation runs before any view or feature service is created, so rejected input
            // leaves nothing behind.
            validateExponentialInput();
        }
        TrendlineProperties props = new TrendlineProperties(params.dataset, params.xField, params.yField, params.type);

        AnalyticDataset analyticDataset = dataset.getAnalyticDataset();
        AnalyticDataset viewDataset = new ADSViewCreator(analyticDataset).createAdvancedType(props, AnalyticDataset.AdvancedType.regression);

        // Replaces the view's declared columns with the four regression outputs and clears its
        // unique id fields.
        viewDataset.fields = getAdvancedViewFields();
        viewDataset.uniqueIdFields = Lists.newArrayList();

        AnalyticDataset wrappedView = new ADSViewCreator(viewDataset).create();
        // The second wrap's entity name qualifies every column reference in trendLineFields.
        AnalyticDataset secondWrap = new ADSViewCreator(wrappedView).create();

        // The outer view exposes only fx and r2; slope and intercept are used only inside the fx
        // expression.
        secondWrap.fields.clear();
        secondWrap.fields.addAll(trendLineFields(secondWrap));

        // Every catalog property is copied from the source dataset, so the result differs only in
        // its name and its analytic dataset.
        ADSDataset resultDataset = ADSDatasetFactory.createADSDataset(outDataset, dataset.getName(), dataset.getRelationalCatalogService(), dataset.getRequiredItems(), dataset.getUsageIds(), dataset.getState(), dataset.getTimestamp(), dataset.getManagedEntities(), workspace);
        resultDataset.setAnalyticDataset(secondWrap);
        // The service name is "trendline_" followed by the outer view's name.
        resultDataset.createFeatureService("trendline_" + secondWrap.name, dataset.getName(), workspace, featureServiceService, null, null, false);
        return resultDataset;
    }

    private List<AnalyticDataset.Field> getAdvancedViewFields() {
        List<AnalyticDataset.Field> fields = new ArrayList<>();

        AnalyticDataset.CatalogField oid = new AnalyticDataset.CatalogField();
        oid.name = OUT_OID;
        oid.alias = OUT_OID;
        // The id column is declared as a double, not as an object id type.
        oid.type = esriFieldType.esriFieldTypeDouble.name();
        fields.add(oid);

        AnalyticDataset.CatalogField intercept = new AnalyticDataset.CatalogField();
        intercept.name = INTERCEPT;
        intercept.alias = INTERCEPT;
        intercept.type = esriFieldType.esriFieldTypeDouble.name();
        fields.add(intercept);

        AnalyticDataset.CatalogField slope = new AnalyticDataset.CatalogField();
        slope.name = SLOPE;
        slope.alias = SLOPE;
        slope.type = esriFieldType.esriFieldTypeDouble.name();
        fields.add(slope);

        AnalyticDataset.CatalogField r2 = new AnalyticDataset.CatalogField();
        r2.name = R2;
        r2.alias = R2;
        r2.type = esriFieldType.esriFieldTypeDouble.name();
        fields.add(r2);
        return fields;
    }

    private List<AnalyticDataset.Field> trendLineFields(AnalyticDataset dataset) {
        List<AnalyticDataset.Field> fields = new ArrayList<>();
        AnalyticDataset.CalculatedField fx = new AnalyticDataset.CalculatedField();
        fx.name = FX;
        fx.alias = FX;

        String viewName = dataset.entity.name;

        // The text takes the form e^(<slope>*x ± <|intercept|>). SIGN equals 1 only for a positive
        // intercept, so a zero intercept is written with ' - '. For example, slope 0.3 and
        // intercept -1.2 give "e^(0.3*x - 1.2)"; the exact digits depend on the store's
        // number-to-text conversion.
        if (params.type == TrendLineParameters.trendLineType.exponential) {
            fx.expression = String.format("CONCAT( 'e^(', " +
                            " CONCAT( \"%s\".\"%s\", " +
                            "   CONCAT( '*x', " +
                            "      CONCAT( " +
                            "        CASE " +
                            "          WHEN SIGN (\"%s\".\"%s\") = 1 " +
                            "            THEN ' + ' " +
                            "           ELSE ' - ' " +
                            "          END, " +
                            "        CONCAT ( ABS(\"%s\".\"%s\" ), ')' )" +
                            "      )" +
                            "    )" +
                            "  ))"
                    , viewName, SLOPE, viewName, INTERCEPT, viewName, INTERCEPT);
        } else {
            // Linear form <slope>*x ± <|intercept|>. For example, slope 2 and intercept -3 give
            // "2*x - 3".
            fx.expression = String.format("CONCAT( \"%s\".\"%s\", " +
                            "  CONCAT( '*x', " +
                            "    CONCAT( " +
                            "      CASE " +
                            "        WHEN SIGN (\"%s\".\"%s\") = 1 " +
                            "          THEN ' + ' " +
                            "         ELSE ' - ' " +
                            "        END, " +
                            "      ABS(\"%s\".\"%s\")" +
                            "     ) " +
                            " ))"
                    , viewName, SLOPE, viewName, INTERCEPT, viewName, INTERCEPT);
        }

        fx.type = esriFieldType.esriFieldTypeString.name();
        fields.add(fx);

        // Unlike fx, r2 is not calculated; entityName and fieldId point it at the wrapped view's
        // r2 column.
        AnalyticDataset.CatalogField r2 = new AnalyticDataset.CatalogField();
        r2.name = R2;
        r2.alias = R2;
        r2.type = esriFieldType.esriFieldTypeDouble.name();
        r2.entityName = viewName;
        r2.fieldId = R2;
        fields.add(r2);
        return fields;
    }

    /**
     * Any y value of zero or below, even a single 0, rejects the exponential trend line with
     * EXP_TRENDLINE_Y_NEGATIVE.
     */
    private void validateExponentialInput() throws Exception {
        RelationalCatalogInfo rcs = ADSConfigManager.getRCS(dataset.getAnalyticDataset().sourceCatalog);
        // Unlike generateDataset, no record cap is passed, so the statistics cover the whole
        // source dataset.
        FeatureLayerInfo featureLayer = ADSConfigManager.getFeatureLayer(rcs, dataset.getAnalyticDataset(), null);
        MinMaxCount stats = ADSDatasetQueryUtil.getFieldStatistics(featureLayer, rcs, params.yField, null);
        if (stats.getDoubleMin() <= 0) {
            throw new InsightsException(LogCode.EXP_TRENDLINE_Y_NEGATIVE);
        }
    }

    /**
     * Passed to createAdvancedType as the regression view's properties; it carries the dataset
     * name, the x and y fields and the trend line type.
     */
    public static class TrendlineProperties extends JsonSerializable {
        private String dataset;
        private String xField;
        private String yField;
        private TrendLineParameters.trendLineType regressionType;

        public TrendlineProperties(String dataset, String xField, String yField, TrendLineParameters.trendLineType type) {
            this.dataset = dataset;
            this.xField = xField;
            this.yField = yField;
            this.regressionType = type;
        }

        public String getDataset() {
            return dataset;
        }

        public void setDataset(String dataset) {
            this.dataset = dataset;
        }

        public String getxField() {
            return xField;
        }

        public void setxField(String xField) {
            this.xField = xField;
        }

        public String getyField() {
            return yField;
        }

        public void setyField(String yField) {
            this.yField = yField;
        }

        public TrendLineParameters.trendLineType getRegressionType() {
            return regressionType;
        }

        public void setRegressionType(TrendLineParameters.trendLineType regressionType) {
            this.regressionType = regressionType;
        }
    }
}
