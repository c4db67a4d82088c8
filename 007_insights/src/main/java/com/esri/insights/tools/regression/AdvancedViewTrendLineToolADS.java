package com.esri.insights.tools.regression;

import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.ads2.arcgis.RelationalCatalogInfo;
import com.esri.insights.Context;
import com.esri.insights.FeatureLayer;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.DatasetFactory;
import com.esri.insights.datasets.FeatureSetDataset;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.adddata.FeatureSet;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.tools.trendline.TrendLineParameters;
import com.esri.insights.utils.ADSDatasetQueryUtil;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.JsonSerializable;
import com.esri.insights.utils.MinMaxCount;
import com.esri.insights.utils.Prefix;
import com.esri.insights.utils.TransferingQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * ADS implementation of the trendline advanced statistical function tool which calculates the trend for a dataset
 */
public class AdvancedViewTrendLineToolADS extends RegressionToolADS<TrendLineParameters> {

    protected String outDataset;

    public AdvancedViewTrendLineToolADS(TrendLineParameters params, Context ctx, ADSDataset input) {
        super(params, ctx, input);
        // Defaults the order in the caller's parameter object, so later code never sees null;
        // execute and iteratorFeatureSet unbox it.
        if (params.order == null) {
            params.order = 1;
        }
    }

    /**
     * Executes the tool
     *
     * @param outDataset A string that will be the name of the generated dataset
     * @return Returns the generated dataset
     */
    protected Dataset execute(String outDataset) {

        this.outDataset = outDataset;
        try {
            // Only polynomial fits above order 1 are computed locally. Polynomial order 1 or lower
            // and exponential go through the ADS regression view.
            if (params.type == TrendLineParameters.trendLineType.polynomial && params.order > 1) { // polynomial - use api to execute
                return trendlineFromAPI();
            } else { // generate dataset for linear and exponential trendline
                TrendlineProperties props = new TrendlineProperties(params.dataset, params.xField, params.yField, params.type);
                return generateDataset(AnalyticDataset.AdvancedType.regression, props, outDataset);
            }

        } catch (InsightsException e) {
            // InsightsException is unchecked, since it is rethrown from a method with no throws
            // clause. It passes through unwrapped so its log code, e.g. from
            // validateExponentialInput, reaches the caller.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Error: unable to complete trendline operation", e);
        }
    }

    /**
     * Initializes the view prefix
     *
     * @return New prefix with "Trend" appended to the end of the view name
     */
    @Override
    protected Prefix getPrefix() {
        return new Prefix("Trend");
    }

    /**
     * Creates the analytic dataset that powers the trendline/regression tool
     *
     * @param advancedType The type of analytical operation desired
     * @param props        The properties associated with the generated dataset that will vary for different operations
     * @param outDataset   The name of the dataset generated from the tool execution
     * @return The generated trendline dataset
     * @throws Exception
     */
    @Override
    protected Dataset generateDataset(AnalyticDataset.AdvancedType advancedType, JsonSerializable props, String outDataset) throws Exception {
        // Checked before the view is generated, so a non-positive y fails without creating a
        // dataset.
        if (params.type == TrendLineParameters.trendLineType.exponential) {
            validateExponentialInput();
        }
        return super.generateDataset(advancedType, props, outDataset);
    }

    /**
     * Creates feature set from the iterator containing the new generated fields calculated from the regression algorithm
     *
     * @param iterator The queue of features to turn into a set of features for the FeatureSet
     * @return FeatureSet representing the dataset with the trendline regression
     */
    @Override
    public FeatureSet iteratorFeatureSet(TransferingQueue<FeatureLayer.Feature> iterator) {
        FeatureSet featureSet = new FeatureSet();
        featureSet.fields = getRegressionFields();
        featureSet.features = new ArrayList<>();
        int count = 1;

        FeatureLayer.Feature sourceFeature;
        while ((sourceFeature = iterator.take()) != null) {
            // The regression view must return these as Double; any other numeric type fails the
            // cast.
            Double slope = (Double) sourceFeature.attributes.get("slope");
            Double intercept = (Double) sourceFeature.attributes.get("intercept");
            Double r2 = (Double) sourceFeature.attributes.get("r2");

            FeatureLayer.Feature targetFeature = new FeatureLayer.Feature();
            targetFeature.attributes = new HashMap<>();
            // Only polynomial order 1 gets the linear form; every other type reaching here is
            // written as an exponential.
            if (params.type == TrendLineParameters.trendLineType.polynomial && params.order == 1)
                targetFeature.attributes.put("fx", createLinear(slope, intercept));
            else {
                targetFeature.attributes.put("fx", createExponential(slope, intercept));
            }
            // Object ids run 1, 2, 3 in queue order.
            targetFeature.attributes.put("f__oid__", count);
            targetFeature.attributes.put("r2", r2);
            featureSet.features.add(targetFeature);
            count++;
        }
        return featureSet;
    }

    /**
     * Creates a linear regression function
     *
     * @param slope     Positive or negative slope value for regression function
     * @param intercept Positive or negative intercept for regression function
     * @return A formatted string detailing the linear regression function for the dataset with the slope and intercept
     */
    public static String createLinear(double slope, double intercept) {
        // Negative intercepts print with a minus: slope 2, intercept -3 gives "2.0*x - 3.0"
        // instead of "2.0*x + -3.0".
        if (intercept < 0)
            return String.format("%s*x - %s", slope, -intercept);
        else
            return String.format("%s*x + %s", slope, intercept);
    }

    /**
     * Creates an exponential regression function
     *
     * @param slope     Positive or negative slope value of the exponential
     * @param intercept Positive or negative intercept of the exponential
     * @return A formatted string detailing the exponential regression function for the dataset with the slope and intercept
     */
    public static String createExponential(double slope, double intercept) {
        // Same sign handling inside the exponent, e.g. "e^(0.5*x - 1.2)".
        if (intercept < 0)
            return String.format("e^(%s*x - %s)", slope, -intercept);
        else
            return String.format("e^(%s*x + %s)", slope, intercept);
    }

    /**
     * Calculates the polynomial trendline and builds a feature set dataset holding the regression information
     *
     * @return The generated dataset
     * @throws Exception
     */
    public Dataset trendlineFromAPI() throws Exception {
        FeatureSet featureSet = polynomialFeatureSet(dataset, params);

        // Features are set when the dataset is created, and fields are added afterwards from the
        // feature set.
        FeatureSetDataset featureSetDataset = DatasetFactory.createFeatureSetDataset(outDataset, dataset.getName(), featureSet.features, workspace);
        featureSet.fields.forEach(f -> featureSetDataset.addField(f.name, f.alias, f.type));

        return featureSetDataset;
    }


    /**
     * Reads the x and y values of the dataset and fits a polynomial regression to them
     *
     * @param dataset The dataset from which the polynomial regression is calculated
     * @param params  TrendLineParameters including the field to be used in the trendline and the order of the polynomial
     * @return FeatureSet with all fields and polynomial trendline regression appended
     * @throws Exception
     */
    public static FeatureSet polynomialFeatureSet(ADSDataset dataset, TrendLineParameters params) throws Exception {
        FeatureSet featureSet = new FeatureSet();
        featureSet.fields = getFields();
        featureSet.features = new ArrayList<>();

        List<String> fields = new ArrayList<>();
        fields.add(params.xField);
        fields.add(params.yField);

        // Works on a clone so the null filter does not change the dataset's own analytic dataset.
        // The assignment replaces any whereFilter the clone carried.
        AnalyticDataset clone = ADSConfigManager.cloneAnalyticDataset(dataset.getAnalyticDataset());
        clone.whereFilter = createIsNotNullFilter(fields);
        RelationalCatalogInfo rcs = ADSConfigManager.getRCS(clone.sourceCatalog);
        // The count is taken after the filter, so it matches the rows read and no x or y value
        // below is null.
        int count = ADSDatasetQueryUtil.getFeatureCount(clone);
        FeatureLayerInfo featureLayerInfo = ADSConfigManager.getFeatureLayer(rcs, clone, count);
        // All filtered rows are read in one chunk from offset 0 and held in memory.
        List<FeatureLayer.Feature> featuresList = ADSDatasetQueryUtil.readFeatureChunk(featureLayerInfo, rcs, fields, 0, count, null);

        double[][] x = new double[count][];

        double[] y = new double[count];
        for (int i = 0; i < count; ++i) {
            FeatureLayer.Feature feature = featuresList.get(i);
            // Both fields must hold numeric values; the cast fails otherwise.
            Number xFieldValue = (Number) feature.attributes.get(params.xField);
            Number yFieldValue = (Number) feature.attributes.get(params.yField);
            // The row is [1, x, x², ..., x^order]; x = 2, order 3 gives [1, 2, 4, 8]. Column 0
            // carries the intercept.
            x[i] = xVectorPolynomial(xFieldValue.doubleValue(), params.order);
            y[i] = yFieldValue.doubleValue();
        }
        OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
        ols.setNoIntercept(true); // data is augmented with intercept
        // Needs more usable rows than the order + 1 coefficients for the fit to succeed.
        ols.newSampleData(y, x);
        RealMatrix coef = MatrixUtils.createColumnRealMatrix(ols.estimateRegressionParameters());
        StringBuilder formula = new StringBuilder();
        // Terms run from the highest power down to x^2; x and the constant are appended after.
        // Order 3 writes x^3, x^2, then x and the constant. The leading-term flag is true only for
        // the first term written.
        for (int i = coef.getRowDimension() - 1; i > 1; --i) {
            formula.append(String.format("%s*x^%s", getValue(i, coef, formula.length() == 0), i));
        }
        formula.append(String.format("%s*x%s", getValue(1, coef, formula.length() == 0), getValue(0, coef, false)));
        // Set back before calculateRSquared so the total sum of squares is centred on the mean of
        // y. Left at true, R2 would use the uncentred sum and report a different value. The fitted
        // coefficients are unaffected.
        ols.setNoIntercept(false); // data is NOT augmented with intercept


        FeatureLayer.Feature targetFeature = new FeatureLayer.Feature();
        targetFeature.attributes = new HashMap<>();
        targetFeature.attributes.put("f__oid__", 1);
        targetFeature.attributes.put("fx", formula.toString());
        targetFeature.attributes.put("r2", ols.calculateRSquared());
        featureSet.features.add(targetFeature);

        return featureSet;
    }

    /**
     * Creates filter to remove empty values
     *
     * @param fields The fields to be traversed for empty values
     * @return AnalyticDataset filter excluding values that are null
     */
    private static AnalyticDataset.Filter createIsNotNullFilter(List<String> fields) {
        List<AnalyticDataset.Filter> subFilters = new ArrayList<>();
        for (String f : fields) {
            AnalyticDataset.AttrFilter attrFilter = new AnalyticDataset.AttrFilter();
            // An AND of IS_NOT_NULL per field keeps a row only when x and y are both present.
            attrFilter.operator = "IS_NOT_NULL";
            attrFilter.field = f;
            subFilters.add(attrFilter);
        }
        AnalyticDataset.CompoundFilter compoundFilter = new AnalyticDataset.CompoundFilter();
        compoundFilter.operator = "AND";
        compoundFilter.values = subFilters;

        return compoundFilter;
    }

    /**
     * Create a vector representation of the polynomial value for a regression function
     *
     * @param x     The x value to be calculated
     * @param order The order to which the function is going to be raised
     * @return A polynomial vector for the polynomial trendline regression
     */
    private static double[] xVectorPolynomial(double x, int order) {
        // order must be at least 0. xi is multiplied after each assignment, so poly[i] = x^i. A
        // large |x| with a high order can overflow to Infinity.
        double[] poly = new double[order + 1];
        double xi = 1;
        for (int i = 0; i <= order; ++i, xi *= x) {
            poly[i] = xi;
        }
        return poly;
    }

    /**
     * Verifies that all y values to be used to calculate exponential regression are positive
     *
     * @throws Exception if some y values are zero or negative
     */
    private void validateExponentialInput() throws Exception {
        RelationalCatalogInfo relationalCatalogInfo = ADSConfigManager.getRCS(dataset.getAnalyticDataset().sourceCatalog);
        // Statistics are taken over the dataset's own analytic dataset, not the null-filtered
        // clone used by the polynomial path.
        FeatureLayerInfo featureLayerInfo = ADSConfigManager.getFeatureLayer(relationalCatalogInfo, dataset.getAnalyticDataset(), null);
        MinMaxCount validateValue = ADSDatasetQueryUtil.getFieldStatistics(featureLayerInfo, relationalCatalogInfo, params.yField, null);
        // Zero is rejected too; e^(...) in createExponential never reaches zero or below.
        if (validateValue.getDoubleMin() <= 0) { // exception
            throw new InsightsException(LogCode.EXP_TRENDLINE_Y_NEGATIVE);
        }
    }

    /**
     * Object formated for a json string that is used to make the trendline regression call
     */
    public static class TrendlineProperties extends JsonSerializable {
        private String dataset;
        private String xField;
        private String yField;
        private TrendLineParameters.trendLineType regressionType;

        /**
         * Properties for json formatting
         *
         * @param dataset          The name of the dataset with which the regression calculations are made
         * @param xField           The field to use as the x argument for regression calculation
         * @param yField           The field to use as the y argument for regression calculations
         * @param regressionType   The type of regression being executed
         */
        public TrendlineProperties(String dataset, String xField, String yField, TrendLineParameters.trendLineType regressionType) {
            this.dataset = dataset;
            this.xField = xField;
            this.yField = yField;
            this.regressionType = regressionType;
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
