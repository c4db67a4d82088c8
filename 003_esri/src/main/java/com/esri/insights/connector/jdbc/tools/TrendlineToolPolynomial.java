/*
 * Fits a polynomial trend line by fetching the X/Y series from the database and running ordinary
 * least squares in Java with Commons Math, then returns a dataset whose source is a constant
 * select of the formula text and R². The constructor prepares a PolynomialTrendlineUtils with the
 * dialect's quoting function and a SELECT_CONSTANT template. execute uses that helper first to
 * build the series query, which runs at once, and then to render the result query, which is handed
 * to the new dataset as its source.
 */
package com.esri.insights.connector.jdbc.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.TrendLineParameters;
import com.esri.insights.connector.jdbc.dataset.DatasetJDBC;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dataset.source.SourceSqlJDBC;
import com.esri.insights.connector.jdbc.dialect.SQLClause;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunction;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.jdbc.IdentifierEnquoter;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.regression.PolynomialTrendlineUtils;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * Polynomial Trendline tool
 */
public class TrendlineToolPolynomial implements Tool {

    private static final String FX = "fx";
    private static final String R2 = "r2";

    private final DatasetJDBC dataset;
    private final TrendLineParameters.Params params;
    private final SQLRunner sqlRunner;
    private final SQLDialect sqlDialect;
    private final IdentifierEnquoter enquoter;
    private final PolynomialTrendlineUtils trendlineUtils;

    public TrendlineToolPolynomial(DatasetJDBC dataset,
                                   TrendLineParameters params,
                                   SQLRunner runner,
                                   SQLDialect sqlDialect) {
        this.dataset = dataset;
        this.params = params.getParams();
        this.sqlRunner = runner;
        this.sqlDialect = sqlDialect;
        this.enquoter = sqlDialect.getIdentifierEnquoter();
        SQLFunction concat = sqlDialect.getFunction(SQLFunctionName.STRING_CONCAT);
        // The SELECT_CONSTANT columns keep ${formula}, ${variance} and both alias markers as text;
        // the formula marker sits inside a string literal concatenated with an empty literal, so
        // it comes out as text once filled in.
        this.trendlineUtils = new PolynomialTrendlineUtils(sqlDialect.getIdentifierEnquoter()::enquote,
                sqlDialect.createSql(SQLClause.SELECT_CONSTANT, Map.of("columns", String.format("%s as ${formulaAlias}, ${variance} as ${varianceAlias}", concat.translate("'${formula}'", "''"))))
        );
    }

    @Override
    public void execute(final ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
        FieldJDBC sourceXField = dataset.getField(params.getXField());
        FieldJDBC sourceYField = dataset.getField(params.getYField());

        final List<FieldJDBC> usedFields = Lists.newArrayList(sourceXField, sourceYField);
        final EntityType<FieldJDBC> sourceEntityType = dataset.getEntityTypeForFields(usedFields);
        final QuerySpecification sourceQuery = this.dataset.getQuerySpecification(sourceEntityType, usedFields, sqlDialect);

        String seriesSQL = trendlineUtils.generateSeriesQuery(sourceQuery.getTableSource(), sourceXField, sourceYField);
        QuerySpecification seriesSQLSpec = QuerySpecification.newInstance(seriesSQL, sourceQuery);
        // The transformer is given the requested order and turns the fetched rows into the X and Y
        // arrays used by the regression.
        PolynomialTrendlineUtils.PolynomialQueryResultTransformer resultTransformer = new PolynomialTrendlineUtils.PolynomialQueryResultTransformer(params.getOrder());

        PolynomialTrendlineUtils.SeriesResultHolder resultHolder = sqlRunner.query(seriesSQLSpec, resultTransformer, cancellationService);

        OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
        // No intercept is added here, so the formula reads coefficient 0 as the constant term and
        // coefficient i as the x^i term; the columns from the transformer must follow that layout.
        regression.setNoIntercept(true);
        regression.newSampleData(
                resultHolder.getYvalues(),
                resultHolder.getXvalues()
        );

        RealMatrix coef = MatrixUtils.createColumnRealMatrix(regression.estimateRegressionParameters());

        StringBuilder formula = new StringBuilder();
        // Writes terms from the highest power down to x², then x and the constant. With
        // coefficients [1.5, -2, 3] this gives 3.0*x^2, then " - 2.0*x + 1.5". For order 1 the
        // loop does not run and index 1 is the leading term.
        for (int i = coef.getRowDimension() - 1; i > 1; --i) {
            formula.append(String.format("%s*x^%s", getValue(i, coef, formula.length() == 0), i));
        }

        formula.append(String.format("%s*x%s", getValue(1, coef, formula.length() == 0), getValue(0, coef, false)));

        // Commons Math measures total variance around the mean of Y only when the no-intercept
        // flag is off, so turning it off here gives calculateRSquared the usual centred R².
        regression.setNoIntercept(false);

        String resultSQL = trendlineUtils.generateResultQuery(formula.toString(), sqlDialect.getIdentifierEnquoter().enquote(FX), regression.calculateRSquared(), enquoter.enquote(R2));

        List<FieldJDBC> fieldList = TrendlineToolPolynomial.generateStaticFields();

        EntityType<FieldJDBC> resultEntity = new EntityType<>(Collections.singletonList(FX), fieldList);

        // The result query is a constant select that holds no reference to the source query; the
        // formula and R² are embedded as literals.
        final QuerySpecification querySpec = QuerySpecification.newInstance(resultSQL);
        final List<String> columns = fieldList.stream().map(FieldJDBC::getInternalName).collect(Collectors.toList());
        final SourceSqlJDBC source = new SourceSqlJDBC(querySpec, columns, dataset.getSource());

        DatasetJDBC result = new DatasetJDBC.Builder()
                .withName(dataset.getName())
                .withConnectorId(dataset.getConnectorId())
                .withEntityTypes(Collections.singletonList(resultEntity))
                .withState(dataset.getState())
                .withSource(source)
                .build();

        resultReceiver.update(result);

    }

    private static List<FieldJDBC> generateStaticFields() {
        return List.of(
                new FieldJDBC.Builder<>(FX, FieldType.STRING).withName(FX).build(),
                new FieldJDBC.Builder<>(R2, FieldType.DOUBLE).withName(R2).build()
        );
    }

    /**
     * Formats one coefficient: the leading term is printed as is, later terms get " - " with the
     * absolute value when negative and " + " otherwise.
     */
    private static String getValue(int index, RealMatrix coef, boolean first) {

        double v = coef.getEntry(index, 0);
        if (first) {
            return Double.toString(v);
        } else if (v < 0) {
            return " - " + (-v);
        } else {
            return " + " + v;
        }
    }
}
