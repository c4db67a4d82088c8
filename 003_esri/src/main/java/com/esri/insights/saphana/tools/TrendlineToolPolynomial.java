/*
 * Fits a polynomial trend line of the requested order to two fields of a HANA dataset, doing the
 * fitting in Java rather than in SQL. execute runs the helper's series query to fetch the data as
 * an X matrix and a Y vector, then solves ordinary least squares with Apache Commons Math. It
 * writes the coefficients into a formula string and wraps that string and R squared in a constant
 * one-row query over DUMMY. The returned dataset has the same fx and r2 schema as the linear tool.
 */
package com.esri.insights.saphana.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.TrendLineParameters;
import com.esri.insights.regression.PolynomialTrendlineUtils;
import com.esri.insights.saphana.DatasetImporterHana;
import com.esri.insights.saphana.dataset.HanaDataset;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.dataset.source.HanaSourceSql;
import com.esri.insights.saphana.db.HanaSQLRunner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;

public class TrendlineToolPolynomial implements Tool {

    private static final String FX = "fx";
    private static final String R2 = "r2";

    private final Dataset<? extends Field> dataset;
    private final TrendLineParameters.Params params;

    private final HanaSQLRunner sqlRunner;
    private final DatasetImporterHana hanaDatasetImporter;
    private final PolynomialTrendlineUtils helper;

    public TrendlineToolPolynomial(Dataset<? extends Field> dataset,
                               TrendLineParameters params,
                               HanaSQLRunner runner,
                               DatasetImporterHana hanaDatasetImporter) {
        this.dataset = dataset;
        this.params = params.getParams();
        this.sqlRunner = runner;
        this.hanaDatasetImporter = hanaDatasetImporter;
        // The helper's result template puts the formula inside single quotes and reads from HANA's
        // one-row DUMMY table, so the result query needs no source table.
        this.helper = new PolynomialTrendlineUtils(
                ENQUOTER::enquote,
              "SELECT '${formula}' as ${formulaAlias}, ${variance} as ${varianceAlias} FROM DUMMY"
        );
    }

    /**
     * Formats the coefficient at index as a term prefix. The leading term is printed bare, and
     * later terms get a spaced sign with the magnitude; for example, -2.5 gives " - 2.5".
     * Double.toString may use exponent notation, such as 1.0E-5.
     */
    private static String getValue(int index, RealMatrix coef, boolean first) {
        double v = coef.getEntry(index, 0);
        if (first) {
            return Double.toString(v);
        } else if (v < 0) {
            return " - " + (-v);
        } else {
            return " + " + (v);
        }
    }

    private static List<HanaField> generateStaticFields()  {
        List<HanaField> fieldList = Lists.newArrayList();
        fieldList.add(new HanaField.Builder(FX, FieldType.STRING).withName(FX).build());
        fieldList.add(new HanaField.Builder(R2, FieldType.DOUBLE).withName(R2).build());
        return fieldList;
    }


    @Override
    public void execute(ResultReceiver resultReceiver,
                        ToolServices toolServices,
                        CancellationService cancellationService) {
        HanaDataset inDataset = hanaDatasetImporter.importIfNotOwned(dataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

        HanaField sourceXField = inDataset.getField(params.getXField());
        HanaField sourceYField = inDataset.getField(params.getYField());
        ArrayList<HanaField> usedFields = Lists.newArrayList(sourceXField, sourceYField);
        EntityType<HanaField> sourceEntityType = inDataset.getEntityTypeForFields(usedFields);
        HanaQuery sourceQuery = inDataset.getQuerySpec(sourceEntityType, usedFields);

        String seriesSQL = helper.generateSeriesQuery(sourceQuery.getTableSource(), sourceXField, sourceYField);
        HanaQuery seriesSQLSpec = HanaQuery.newInstance(seriesSQL, sourceQuery);

        PolynomialTrendlineUtils.PolynomialQueryResultTransformer transformer =
                new PolynomialTrendlineUtils.PolynomialQueryResultTransformer(params.getOrder());
        // Unlike in the linear tool, this query runs now, and the transformer turns its rows into
        // X and Y arrays for the requested order.
        PolynomialTrendlineUtils.SeriesResultHolder seriesResultHolder = sqlRunner.runQuery(seriesSQLSpec,
                transformer, cancellationService);

        OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
        // The formula reads coefficient i as the factor of x^i, with index 0 as the constant, so
        // OLS must not add an intercept column of its own.
        ols.setNoIntercept(true);
        ols.newSampleData(seriesResultHolder.getYvalues(), seriesResultHolder.getXvalues());

        RealMatrix coef = MatrixUtils.createColumnRealMatrix(ols.estimateRegressionParameters());
        StringBuilder formula = new StringBuilder();

        // Terms run from the highest power down to x^2, and the x and constant terms are appended
        // after them. Coefficients 1, -2, 3 for indexes 0 to 2 give 3.0*x^2 - 2.0*x + 1.0.
        // getEntry(1, 0) needs at least two coefficients.
        for (int i = coef.getRowDimension() - 1; i > 1; i--) {
            formula.append(String.format("%s*x^%s", getValue(i, coef, formula.length() == 0), i));
        }
        formula.append(String.format("%s*x%s", getValue(1, coef, formula.length() == 0), getValue(0, coef, false)));

        // Turning the no-intercept flag off before calculateRSquared makes Commons Math measure
        // the total sum of squares around the mean of Y rather than around zero, which gives the
        // usual R squared for the fit.
        ols.setNoIntercept(false);
        String resultSQL = helper.generateResultQuery(formula.toString(), ENQUOTER.enquote("fx"),
                ols.calculateRSquared(), ENQUOTER.enquote("r2"));

        List<HanaField> fieldList = generateStaticFields();
        EntityType<HanaField> resultEntity = new EntityType<>(Collections.singletonList(FX), fieldList);
        // No source query is attached because this query selects only constants.
        HanaQuery querySpec = HanaQuery.newInstance(resultSQL);
        List<String> columns = fieldList.stream().map(HanaField::getInternalName).collect(Collectors.toList());
        HanaSourceSql source = new HanaSourceSql(querySpec, columns, inDataset.getSource());

        HanaDataset result = new HanaDataset.Builder()
                .withName(inDataset.getName())
                .withConnectorId(inDataset.getConnectorId())
                .withEntityTypes(Collections.singletonList(resultEntity))
                .withState(inDataset.getState())
                .withSource(source)
                .build();
        // As in the linear tool, the result keeps the input's name, connector and state.
        resultReceiver.update(result);
    }

}
