/*
 * Fits a trend line of y against x over a hosted table and writes a result dataset that carries
 * the formula text and its R². The constructor fills in polynomial type and order 1 when they are
 * absent, so run finds both set. run then chooses a fit: order 1 uses the database's regr_*
 * aggregates directly, higher polynomial orders use a coefficient matrix from RegressionUtils, and
 * exponential fits regress ln(y) on x after checking that every y is positive. Statements issued
 * in this class are built by constructSql, which escapes the field and table identifiers.
 */
package com.esri.insights.tools.regression;

import com.esri.insights.ArcGISServerRelationalDataStoreContext;
import com.esri.insights.datasets.Dataset;
import com.esri.insights.datasets.HostedDataset;
import com.esri.insights.log.LogCode;
import com.esri.insights.tools.RelationalDataStoreDependentTool;
import com.esri.insights.tools.trendline.TrendLineParameters;
import com.esri.insights.utils.InsightsException;
import com.esri.insights.utils.SQLUtils;
import com.esri.insights.utils.StringTemplate;
import com.esri.insights.workspace.AGSConnection;
import com.google.common.base.Throwables;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;

import org.apache.commons.math3.linear.RealMatrix;

public class TrendLineToolSQL extends RelationalDataStoreDependentTool<TrendLineParameters> {

    private final HostedDataset dataset;

    public TrendLineToolSQL(TrendLineParameters params,
                     ArcGISServerRelationalDataStoreContext context,
                     HostedDataset dataset) {
        super(params, context);
        this.dataset = dataset;

        // Defaults are written back into the params object itself, so any code holding the same
        // params sees the filled-in type and order.
        if (this.params.type == null) {
            // default polynomial
            this.params.type = TrendLineParameters.trendLineType.polynomial;
        }

        if (this.params.order == null) {
            // default order 1
            this.params.order = 1;
        }

    }

    @Override
    protected Dataset execute(String outDataset) {
        Dataset.Field xField = dataset.getField(params.xField);
        Dataset.Field yField = dataset.getField(params.yField);

        return run(outDataset, xField, yField);
    }

    private Dataset run(String outDataset, Dataset.Field xField, Dataset.Field yField) {
        // Only order 1 takes the aggregate path; every other order goes through the matrix path in
        // polynomial.
        if (params.type == TrendLineParameters.trendLineType.polynomial) {
            if (params.order == 1)
                return linear(outDataset, xField, yField);
            else
                return polynomial(outDataset, xField, yField);

        } else if (params.type == TrendLineParameters.trendLineType.exponential) {
            return exponential(outDataset, xField, yField);

        }

        // A type that is neither polynomial nor exponential yields null rather than a dataset.
        return null;
    }

    private Dataset polynomial(String outDataset, Dataset.Field xField, Dataset.Field yField) {

        // Row i of the returned coefficient matrix multiplies x^i in the formula built below. The
        // y mean is kept for the R² step.
        RegressionQueryResults regressionQueryResults = RegressionUtils.generateMatrix(
                relationalDataStoreService, dataset, Collections.singletonList(xField), yField, params.order);

        Double yMean = regressionQueryResults.getyMean();
        RealMatrix coeffMatrix = regressionQueryResults.getCoeffMatrix();

        StringBuilder formula = new StringBuilder();
        StringBuilder formulaSql = new StringBuilder();

        // Walks from the highest row down to row 2, so the terms come out in descending powers.
        // The x term (row 1) and the constant (row 0) are appended after the loop. The third
        // argument is true only while nothing has been written yet. For example, order 3 gives
        // four rows: terms for i = 3 and i = 2 come from the loop, then the x term and the
        // constant.
        for (int i = coeffMatrix.getRowDimension() - 1; i > 1; i--) {
            String coeffVal = RegressionUtils.getValueFromMatrix(i, coeffMatrix, formula.length() == 0);
            formula.append(String.format("%s*x^%s", coeffVal, i));

            // x^i
            formulaSql.append(String.format("%s*POWER(${x}::numeric,%s)", coeffVal, i));
        }

        formula.append(String.format("%s*x%s", RegressionUtils.getValueFromMatrix(1, coeffMatrix, formula.length() == 0), RegressionUtils.getValueFromMatrix(0, coeffMatrix, false)));
        // The SQL form casts x to numeric and uses POWER. The ${x} placeholder is left unfilled
        // here and is handed to getRSquared together with the x field.
        formulaSql.append(String.format("%s*${x}::numeric%s", RegressionUtils.getValueFromMatrix(1, coeffMatrix, formula.length() == 0), RegressionUtils.getValueFromMatrix(0, coeffMatrix, false)));


        // Unlike the linear and exponential fits, which read regr_r2, the polynomial R² comes from
        // evaluating the SQL formula against the data using the y mean.
        Double r2 = RegressionUtils.getRSquared(relationalDataStoreService, dataset, formulaSql.toString(),
                Collections.singletonList(xField), yField, yMean);

        RegressionStats regressionStats = new RegressionStats(r2);

        return RegressionUtils.createResult(workspace, relationalDataStoreService, featureServiceService, dataset,
                outDataset, formula.toString(), regressionStats);

    }

    private Dataset exponential(String outDataset, Dataset.Field xField, Dataset.Field yField) {

        try (AGSConnection connection = relationalDataStoreService.getConnection();
             Statement stmt = connection.createStatement()) {

            // SQL min skips nulls. On an empty table, or when every y is null, it returns NULL,
            // which getDouble reads as 0, so that case also throws. The check is needed because ln
            // is undefined for zero or negative y.
            try (ResultSet rs = stmt.executeQuery(constructSql(xField, yField, "SELECT min(${yField}) FROM ${fromTable}"))) {

                if (rs.next()) {
                    double min = rs.getDouble(1);
                    if (min <= 0)
                        throw new InsightsException(LogCode.EXP_TRENDLINE_Y_NEGATIVE);

                }
            }
        } catch (SQLException sqlException) {
            // Rethrows the checked SQLException unchecked, so callers of execute see a runtime
            // exception.
            throw Throwables.propagate(sqlException);
        }

        // Fitting ln(y) = m*x + b means the curve is y = e^(m*x + b).
        RegressionLinearAttr regressionLinearAttr = getRegressionValues(xField, yField, true);

        // A negative intercept is negated and written after a minus sign. For example, slope 0.5
        // and intercept -2.0 give "e^(0.5*x - 2.0)" instead of "+ -2.0".
        if (regressionLinearAttr.getIntercept() < 0)
            return RegressionUtils.createResult(workspace, relationalDataStoreService, featureServiceService, dataset, outDataset,
                    String.format("e^(%s*x - %s)", regressionLinearAttr.getSlope(), -regressionLinearAttr.getIntercept()), regressionLinearAttr.getRegressionStats());
        else
            return RegressionUtils.createResult(workspace, relationalDataStoreService, featureServiceService, dataset, outDataset,
                    String.format("e^(%s*x + %s)", regressionLinearAttr.getSlope(), regressionLinearAttr.getIntercept()), regressionLinearAttr.getRegressionStats());

    }


    private Dataset linear(String outDataset, Dataset.Field xField, Dataset.Field yField) {

        RegressionLinearAttr regressionLinearAttr = getRegressionValues(xField, yField, false);

        // Same sign handling as the exponential case: slope 3.0 and intercept -1.5 give "3.0*x -
        // 1.5", and intercept 1.5 gives "3.0*x + 1.5".
        if (regressionLinearAttr.getIntercept() < 0)
            return RegressionUtils.createResult(workspace, relationalDataStoreService, featureServiceService, dataset, outDataset,
                    String.format("%s*x - %s", regressionLinearAttr.getSlope(), -regressionLinearAttr.getIntercept()), regressionLinearAttr.getRegressionStats());
        else
            return RegressionUtils.createResult(workspace, relationalDataStoreService, featureServiceService, dataset, outDataset,
                    String.format("%s*x + %s", regressionLinearAttr.getSlope(), regressionLinearAttr.getIntercept()), regressionLinearAttr.getRegressionStats());

    }

    private RegressionLinearAttr getRegressionValues(Dataset.Field xField, Dataset.Field yField, boolean log) {

        String template;

        // The log flag only swaps y for ln(y) inside the three aggregates. Rows with a null x or a
        // null y are excluded from the fit in both forms.
        if (log)
            template = "SELECT regr_slope(ln(${yField}),${xField}), regr_intercept(ln(${yField}),${xField}), regr_r2(ln(${yField}),${xField}) FROM ${fromTable}" +
                    " WHERE ${xField} IS NOT NULL AND ${yField} IS NOT NULL";
        else
            template = "SELECT regr_slope(${yField},${xField}), regr_intercept(${yField},${xField}), regr_r2(${yField},${xField}) FROM ${fromTable}" +
                    " WHERE ${xField} IS NOT NULL AND ${yField} IS NOT NULL";


        String sql = constructSql(xField, yField, template);

        try (AGSConnection connection = relationalDataStoreService.getConnection();
             Statement stmt = connection.createStatement()) {

            try (ResultSet rs = stmt.executeQuery(sql)) {
                // Column 2 (the intercept) is passed before column 1 (the slope), matching the
                // RegressionLinearAttr constructor order. Aggregates that come back NULL, for
                // example when no rows match, are read by getDouble as 0.
                if (rs.next())
                    return new RegressionLinearAttr(rs.getDouble(2), rs.getDouble(1), new RegressionStats(rs.getDouble(3)));
                else
                    throw new IllegalStateException();

            }
        } catch (SQLException sqlException) {
            throw Throwables.propagate(sqlException);
        }
    }

    /**
     * Replaces the yField, xField and fromTable placeholders with escaped identifiers. A template
     * may use any subset of the three.
     */
    private String constructSql(Dataset.Field xField, Dataset.Field yField, String template) {

        StringTemplate sqlTemplate = new StringTemplate(template);
        return sqlTemplate
                .put("yField", SQLUtils.escapeIdentifier(yField.getInternalName()))
                .put("xField", SQLUtils.escapeIdentifier(xField.getInternalName()))
                .put("fromTable", SQLUtils.escapeIdentifier(dataset.getTable()))
                .build();

    }


}
