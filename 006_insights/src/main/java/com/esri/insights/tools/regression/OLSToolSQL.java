/*
 * Fits an ordinary least squares regression of one y field on one or more x fields of a hosted
 * dataset, pushing the numeric work into SQL through RegressionUtils. execute turns the configured
 * field names into dataset fields, and runLinearRegression fetches the coefficient matrix, y mean
 * and row count. It then builds a readable formula plus two SQL expression templates from the
 * coefficients, uses the templates to compute R² and Durbin-Watson, derives adjusted R², and hands
 * the readable formula and the statistics to createResult.
 */
package com.esri.insights.tools.regression;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.tools.RelationalDataStoreDependentTool;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * SQL-based Ordinary Least Squares Regression Tool
 */
public class OLSToolSQL extends RelationalDataStoreDependentTool<OLSToolParameters> {

    /**
     * Source of the fields and rows that every regression query reads.
     */
    private final HostedDataset dataset;

    public OLSToolSQL(OLSToolParameters parameters, ArcGISServerRelationalDataStoreContext context, HostedDataset dataset) {
        super(parameters, context);
        this.dataset = dataset;
    }

    /**
     * Run Ordinary Least Squares (OLS) regression tool
     *
     * @param outDataset Name of the derived dataset to create
     * @return Derived dataset
     */
    @Override
    protected Dataset execute(String outDataset) {
        // Retrieve dataset fields
        List<Dataset.Field> xFields = params.xFields.stream().map(name -> dataset.getField(name)).collect(Collectors.toList());
        Dataset.Field yField = dataset.getField(params.yField);

        return runLinearRegression(outDataset, xFields, yField);
    }

    private Dataset runLinearRegression(String outDataset, List<Dataset.Field> xFields, Dataset.Field yField) {
        // Row 0 of the coefficient matrix is the intercept and row i belongs to xFields.get(i -
        // 1), as the pairing below relies on.
        RegressionQueryResults results = RegressionUtils.generateMatrix(relationalDataStoreService, dataset, xFields, yField, null);
        Double yMean = results.getyMean();
        RealMatrix coeffMatrix = results.getCoeffMatrix();

        StringBuilder formulaStr = new StringBuilder();
        StringBuilder formulaSql = new StringBuilder();
        StringBuilder lagFormulaSql = new StringBuilder();
        // The intercept opens all three builders; only the plain SQL form wraps it in parentheses.
        String zeroCoeffVal = RegressionUtils.getValueFromMatrix(0, coeffMatrix, true);
        formulaStr.append(String.format("%s", zeroCoeffVal));
        formulaSql.append(String.format("(%s)", zeroCoeffVal));
        lagFormulaSql.append(String.format("%s", zeroCoeffVal));
        // Row 1 is handled outside the loop because its placeholder is the unindexed ${x}, while
        // later rows use ${x2}, ${x3} and so on.
        String coeffVal = RegressionUtils.getValueFromMatrix(1, coeffMatrix, false);
        formulaStr.append(String.format("%s*%s", coeffVal, xFields.get(0).getName()));
        formulaSql.append(String.format("%s*(${x}::numeric)", coeffVal));
        // Evaluates the same model on the previous row's x values, as ordered by ${lagOrderBy}, so
        // the Durbin-Watson query can compare consecutive rows.
        lagFormulaSql.append(String.format("%s*LAG(${x}::numeric) OVER (ORDER BY ${lagOrderBy})", coeffVal));

        // With two x fields the matrix has rows 0 to 2, so the loop runs once for i = 2, pairing
        // that coefficient with xFields.get(1) and ${x2}.
        for (int i = 2; i < coeffMatrix.getRowDimension(); i++) {
            coeffVal = RegressionUtils.getValueFromMatrix(i, coeffMatrix, false);
            formulaStr.append(String.format("%s*%s", coeffVal, xFields.get(i - 1).getName()));
            formulaSql.append(String.format("%s*(${x%s}::numeric)", coeffVal, i));
            lagFormulaSql.append(String.format("%s*LAG(${x%s}::numeric) OVER (ORDER BY ${lagOrderBy})", coeffVal, i));
        }

        // N for adjusted R²; with N = 100, p = 2 and R² = 0.8 the result is 1 - 0.2*99/97 ≈ 0.796,
        // and when N equals p + 1 the double division by zero gives an infinite or NaN value
        // rather than an exception.
        int totalCt = results.getTotalCount();
        // The y mean is passed so the query can compare the model's sums of squares against the
        // total around the mean.
        Double r2 = RegressionUtils.getRSquared(relationalDataStoreService, dataset, formulaSql.toString(), xFields, yField, yMean);
        // Adjust R2 value for the number of features in the model
        // AdjR2 = 1- ((1-r2)*(N-1)/(N-p-1))
        // p = number of independent x variables
        // N = number of observations in the dataset
        Double r2Adj = 1 - ((1 - r2) * (totalCt - 1) / (totalCt - xFields.size() - 1));
        Double durbinWatson = RegressionUtils.getDurbinWatson(relationalDataStoreService, dataset, formulaSql.toString(), lagFormulaSql.toString(), xFields, yField);

        // Put it together
        RegressionStats regressionStats = new RegressionStats(r2, r2Adj, durbinWatson);

        // The readable formula, not the SQL template, goes into the result.
        return RegressionUtils.createResult(workspace, relationalDataStoreService, featureServiceService, dataset, outDataset, formulaStr.toString(), regressionStats);
    }
}
