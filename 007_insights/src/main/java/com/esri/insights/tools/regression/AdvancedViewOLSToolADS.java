package com.esri.insights.tools.regression;

import com.esri.ads.dialect.featurelayer.IField;
import com.esri.ads2.arcgis.FeatureLayerInfo;
import com.esri.insights.Context;
import com.esri.insights.FeatureClass;
import com.esri.insights.FeatureLayer;
import com.esri.insights.datasets.ADSDataset;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.FeatureSetDataset;
import com.esri.insights.enums.ExtractType;
import com.esri.insights.enums.esriFieldType;
import com.esri.insights.tools.adddata.FeatureSet;
import com.esri.insights.tools.ads.ADSConfigManager;
import com.esri.insights.tools.ads.ADSViewCreator;
import com.esri.insights.tools.ads.AnalyticDataset;
import com.esri.insights.utils.ADSDatasetQueryUtil;
import com.esri.insights.utils.JsonSerializable;
import com.esri.insights.utils.Prefix;
import com.esri.insights.utils.TransferingQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * ADS implementation of the OLS advanced statistical function tool which calculates the ordinary least squares of a dataset
 */
public class AdvancedViewOLSToolADS extends RegressionToolADS<OLSToolParameters> {

    public static final String VARIANCEADJ = "r2adj";
    public static final String DURBINWATSON = "durbinwatson";

    protected String outDataset;

    public AdvancedViewOLSToolADS(OLSToolParameters params, Context ctx, ADSDataset input) {
        super(params, ctx, input);
    }

    /**
     * Executes the tool
     *
     * @param outDataset A string that will be the name of the generated dataset
     * @return Returns the generated dataset
     */
    protected Dataset execute(String outDataset) {
        this.outDataset = outDataset;
        // Looks up the y field and each x field before any view is built; the returned fields are
        // not used here.
        dataset.getField(params.yField);
        params.xFields.forEach(dataset::getField);

        try {
            OLSProperties props = new OLSProperties(params.yField, params.xFields);
            return generateDataset(AnalyticDataset.AdvancedType.olsmatrices, props, outDataset);
        } catch (Exception e) {
            // execute declares no checked exceptions, so any failure while building the view is
            // rethrown wrapped.
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets the field for the regression calculation inside of the generated dataset
     *
     * @param inputFeatureSetDataset The dataset from which the statistics will be calculated
     * @return The list of fields containing the appended R2Adj and durbinwatson fields
     */
    @Override
    protected List<Dataset.Field> getCopyFields(FeatureSetDataset inputFeatureSetDataset) {
        // The added names must match the attribute keys set in iteratorFeatureSet ("r2adj",
        // "durbinwatson") so the computed values line up with these columns.
        List<Dataset.Field> copyFields = super.getCopyFields(inputFeatureSetDataset);
        Dataset.Field r2Adj = inputFeatureSetDataset.createField(VARIANCEADJ, VARIANCEADJ, esriFieldType.esriFieldTypeDouble);
        Dataset.Field durbinWatson = inputFeatureSetDataset.createField(DURBINWATSON, DURBINWATSON, esriFieldType.esriFieldTypeDouble);
        copyFields.add(r2Adj);
        copyFields.add(durbinWatson);

        return copyFields;
    }

    /**
     * Creates fields for featurelayer
     *
     * @return List of FeatureClass.Fields with the required fields and appended r2Adj and durbinwatson fields
     */
    @Override
    public List<FeatureClass.Field> getRegressionFields() {
        // Same two extra fields as getCopyFields, in the same order, appended after the base
        // regression fields.
        List<FeatureClass.Field> fields = super.getRegressionFields();
        FeatureClass.Field r2Adj = new FeatureClass.Field();
        r2Adj.name = VARIANCEADJ;
        r2Adj.alias = VARIANCEADJ;
        r2Adj.type = esriFieldType.esriFieldTypeDouble;
        fields.add(r2Adj);

        FeatureClass.Field durbinWatson = new FeatureClass.Field();
        durbinWatson.name = DURBINWATSON;
        durbinWatson.alias = DURBINWATSON;
        durbinWatson.type = esriFieldType.esriFieldTypeDouble;
        fields.add(durbinWatson);

        return fields;
    }

    /**
     * Creates feature set from the iterator containing the desired fields
     *
     * @param iterator The queue of features to turn into a set of features for the FeatureSet
     * @return The feature set from the iterator with appended r2Adj and durbinwatson fields
     */
    @Override
    public FeatureSet iteratorFeatureSet(TransferingQueue<FeatureLayer.Feature> iterator) throws Exception {
        FeatureSet featureSet = new FeatureSet();
        featureSet.fields = getRegressionFields();
        featureSet.features = new ArrayList<>();

        FeatureLayer.Feature sourceFeature; // note: single feature
        // Only the first feature is read; it must carry the sums "n", "ysum", "x<i>", "x<i>x<j>"
        // and "yx<i>". Further features are not read. An empty queue gives a feature set with
        // fields and no features.
        if ((sourceFeature = iterator.take()) != null) {
            // Size of the matrix minus the first value is how many x arguments we have
            int matrixSize = params.xFields.size() + 1;
            // Creating xMatrix
            int totalCt = Integer.parseInt(sourceFeature.attributes.get("n").toString());
            double ySum = Double.parseDouble(sourceFeature.attributes.get("ysum").toString());
            // Builds the normal equations (XᵀX)b = Xᵀy from the sums. With two x fields,
            // matrixSize is 3, x = [[n, x1, x2], [x1, x1x1, x2x1], [x2, x2x1, x2x2]] and y =
            // [ysum, yx1, yx2].
            double[][] x = xMatrixFill(matrixSize, totalCt, sourceFeature);
            double[][] y = yMatrixFill(matrixSize, ySum, sourceFeature);
            // The LU inverse throws SingularMatrixException when the matrix is singular, for
            // instance when one x field is a multiple of another or there are fewer rows than
            // coefficients.
            RealMatrix xMatrix = MatrixUtils.createRealMatrix(x);
            // Take matrix inverse
            RealMatrix inverseXMatrix = new LUDecomposition(xMatrix).getSolver().getInverse();
            // Create y matrix
            RealMatrix yMatrix = MatrixUtils.createRealMatrix(y);
            // Column vector of size matrixSize: row 0 is the intercept and row i the coefficient
            // of xFields.get(i - 1). This order is passed unchanged to the r2 and Durbin-Watson
            // queries.
            RealMatrix coeffMatrix = inverseXMatrix.multiply(yMatrix);
            String fx = getCoeffFn(coeffMatrix);
            Double[] coeffArray = ArrayUtils.toObject(coeffMatrix.getColumn(0));
            List<Double> coefficients = new ArrayList<>(Arrays.asList(coeffArray));
            // Getting R2 value
            FeatureLayer.Feature r2Feature = getRSquared(coefficients);
            // Adjusted R2 = 1 - (1 - r2)(n - 1)/(n - p - 1) with p x fields. (1 - r2) is a double,
            // so the division is floating point. Example: n = 20, p = 2, r2 = 0.8 gives 1 -
            // 0.2·19/17 ≈ 0.776. When n = p + 1 the denominator is zero and the result is infinite
            // or NaN rather than an exception.
            Double r2 = Double.valueOf(r2Feature.attributes.get("r2").toString());
            // Getting R2Adj value
            Double r2Adj = 1 - ((1 - r2) * (totalCt - 1)) / (totalCt - params.xFields.size() - 1);
            // Getting durbin watson value
            FeatureLayer.Feature durbinWatsonFeature = getDurbinWatson(coefficients);
            Double durbinWatson = Double.valueOf(durbinWatsonFeature.attributes.get("durbinwatson").toString());
            FeatureLayer.Feature targetFeature = new FeatureLayer.Feature();
            targetFeature.attributes = new HashMap<>();
            targetFeature.attributes.put("fx", fx);
            // There is a single output row, so its object id is fixed at 1.
            targetFeature.attributes.put("f__oid__", 1);
            targetFeature.attributes.put("r2", r2);
            targetFeature.attributes.put("r2adj", r2Adj);
            targetFeature.attributes.put("durbinwatson", durbinWatson);
            featureSet.features.add(targetFeature);
        }

        return featureSet;
    }

    /**
     * Initializes the view prefix
     *
     * @return New prefix with "OLS" appended to the end of the view name
     */
    @Override
    protected Prefix getPrefix() {
        return new Prefix("OLS");
    }

    /**
     * Creating solution function
     *
     * @param coeffMatrix The matrix of the ordinary least squares from which the regression functions are gathered
     * @return The string formula of the regression which then gets used elsewhere
     */
    private String getCoeffFn(RealMatrix coeffMatrix) {
        StringBuilder formulaStr = new StringBuilder();
        // Only the intercept is formatted with the flag set; every x term passes false. Terms are
        // concatenated with no separator between them.
        String zeroCoeffVal = getValueFromMatrix(0, coeffMatrix, true);
        // Creating first argument of function without x variable
        formulaStr.append(String.format("%s", zeroCoeffVal));

        String coeffVal = getValueFromMatrix(1, coeffMatrix, false);
        // Creating first argument of function with an x variable
        formulaStr.append(String.format("%s*%s", coeffVal, params.xFields.get(0)));
        for (int i = 2; i < coeffMatrix.getRowDimension(); i++) {
            coeffVal = getValueFromMatrix(i, coeffMatrix, false);
            formulaStr.append(String.format("%s*%s", coeffVal, params.xFields.get(i - 1)));
        }

        return formulaStr.toString();

    }

    /**
     * Turn records of type String returned by the ADS connection into matrix of Doubles
     *
     * @param matrixSize  Number of rows and columns (nxn)
     * @param totalCount  Total amount of records
     * @param matrixValue Records returned from ADS
     * @return A matrix of the x values for calculation of the ols
     */
    private static double[][] xMatrixFill(int matrixSize, double totalCount, FeatureLayer.Feature matrixValue) {
        // The matrix is symmetric; only x[0][0] comes from the count.
        double[][] x = new double[matrixSize][matrixSize];
        x[0][0] = totalCount;

        // setting the x row and column
        for (int i = 1; i < matrixSize; i++) {
            // The first row and column hold the per-field sums under keys "x1" to "x<p>".
            x[0][i] = x[i][0] = Double.parseDouble(matrixValue.attributes.get(String.format("x%s", String.valueOf(i))).toString());
        }

        // setting the rest of the matrix
        for (int i = 1; i < matrixSize; i++) {
            // Reads only keys with i >= j ("x2x1", never "x1x2") and mirrors them, so the lower
            // triangle including the diagonal must be present. A missing key throws
            // NullPointerException at toString.
            for (int j = 1; j <= i; j++) {
                x[i][j] = x[j][i] = Double.parseDouble(matrixValue.attributes.get(String.format("x%sx%s", String.valueOf(i), String.valueOf(j))).toString());
            }
        }
        return x;
    }

    /**
     * Turn records of type String returned by the ADS connection into matrix of Doubles
     *
     * @param matrixSize  Number of rows (nx1)
     * @param ysum        Sum of y field/column
     * @param matrixValue Records returned from ADS
     * @return Matrix for calculations
     */
    private static double[][] yMatrixFill(int matrixSize, double ysum, FeatureLayer.Feature matrixValue) {

        double[][] y = new double[matrixSize][1];
        // Row 0 pairs with the intercept row of the x matrix; row i reads "yx<i>".
        y[0][0] = ysum;

        for (int i = 1; i < matrixSize; i++) {
            y[i][0] = Double.parseDouble(matrixValue.attributes.get(String.format("yx%s", String.valueOf(i))).toString());
        }
        return y;

    }

    /**
     * Calculates the R-Squared value from the query results
     *
     * @param coefficients The coefficient matrix from which the r squared value gets calculated
     * @return A feature created from the query results containing the r_squared value
     * @throws Exception
     */
    private FeatureLayer.Feature getRSquared(List<Double> coefficients) throws Exception {
        // The type string selects the statistic, and the caller reads the attribute of the same
        // name from the result.
        RegressionStatProperties regressionStats = new RegressionStatProperties("r2", params.yField, params.xFields, coefficients);
        return getRegressionStats(regressionStats);
    }

    /**
     * Sames as getRSquared but for getting the durbin watson value
     *
     * @param coefficients The coefficient matrix from which the durbin watson value gets calculated
     * @return A feature created from the query results containing the durbin watson value
     * @throws Exception
     */
    private FeatureLayer.Feature getDurbinWatson(List<Double> coefficients) throws Exception {
        RegressionStatProperties regressionStats = new RegressionStatProperties("durbinwatson", params.yField, params.xFields, coefficients);
        return getRegressionStats(regressionStats);
    }

    /**
     * Creates regression stats object to translate the regression parameters into a json string
     *
     * @param regressionStats The regression properties to make into a json string
     * @return The feature containing the regression stats from making the json string
     * @throws Exception
     */
    private FeatureLayer.Feature getRegressionStats(RegressionStatProperties regressionStats) throws Exception {
        // Each statistic is a separate view over the source analytic dataset, queried with every
        // field that view exposes.
        ADSViewCreator viewCreator = new ADSViewCreator(dataset.getAnalyticDataset());
        AnalyticDataset regressionAnalytic = viewCreator.createAdvancedType(regressionStats, AnalyticDataset.AdvancedType.regressionstatistics);

        FeatureLayerInfo propertiesLayer = ADSConfigManager.getFeatureLayer(ADSConfigManager.getRCS(regressionAnalytic.sourceCatalog), regressionAnalytic, null);
        List<String> outFields = propertiesLayer.getFields().stream().map(IField::getName).collect(Collectors.toList());
        TransferingQueue<FeatureLayer.Feature> output = ADSDatasetQueryUtil.queryAllWithIterator(regressionAnalytic, outFields, ExtractType.ToolExtract);
        List<FeatureLayer.Feature> features = output.toList();
        // Only the first row is used; an empty result throws IndexOutOfBoundsException.
        return features.get(0);
    }

    /**
     * Object formatted for a json string that is used to make the regression function call
     */
    public static class OLSProperties extends JsonSerializable {
        private final String yField;
        private final List<String> xFields;

        /**
         * Properties for json formatting
         *
         * @param yField  The field to use as the y argument for regression calculation
         * @param xFields The fields to use as the x arguments for the regression calculations
         */
        public OLSProperties(String yField, List<String> xFields) {
            this.yField = yField;
            // Holds the caller's list itself, not a copy.
            this.xFields = xFields;
        }

        public String getyField() {
            return yField;
        }

        public List<String> getxFields() {
            return xFields;
        }
    }

    /**
     * Object formatted for a json string that is used to make the regression calculation statistic queries
     */
    public static class RegressionStatProperties extends JsonSerializable {
        private final String type;
        private final String yField;
        private final List<String> xFields;
        private final List<Double> coefficients;

        /**
         * Constructor for the properties held for json formatting
         *
         * @param type         what type of statistical result (r_squared, durbinwatson)
         * @param yField       The name of the y field for regression calculations
         * @param xFields      The names of the x fields for regression calculations
         * @param coefficients The coefficients held in the coefficient matrix for regression calculation
         */
        public RegressionStatProperties(String type, String yField, List<String> xFields, List<Double> coefficients) {
            this.type = type;
            this.yField = yField;
            this.xFields = xFields;
            this.coefficients = coefficients;
        }

        public String getType() {
            return type;
        }

        public String getyField() {
            return yField;
        }

        public List<String> getxFields() {
            return xFields;
        }

        public List<Double> getCoefficients() {
            return coefficients;
        }
    }
}
