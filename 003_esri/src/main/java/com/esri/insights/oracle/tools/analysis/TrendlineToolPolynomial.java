/*
 * Fits a polynomial trendline of the requested order in Java and returns it as a one-row Oracle
 * dataset holding the formula text and R². execute runs a series query built by
 * PolynomialTrendlineUtils and fits the rows with Commons Math least squares. It then writes the
 * coefficients into a formula string and hands a constant SELECT from DUAL to the result as its
 * source.
 */
package com.esri.insights.oracle.tools.analysis;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.TrendLineParameters;
import com.esri.insights.oracle.IdentifierEnquoterOracle;
import com.esri.insights.oracle.dataset.OracleDataset;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.dataset.source.OracleSourceSql;
import com.esri.insights.oracle.db.OracleRunner;
import com.esri.insights.oracle.importer.DatasetImporterOracle;
import com.esri.insights.regression.PolynomialTrendlineUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

public class TrendlineToolPolynomial implements Tool {

  public static final String FX = "fx";
  public static final String R2 = "r2";

  private final Dataset<? extends Field> inDataset;
  private final TrendLineParameters.Params params;
  private final OracleRunner sqlRunner;
  private final DatasetImporterOracle datasetImporter;
  private final PolynomialTrendlineUtils helper;

  public TrendlineToolPolynomial(Dataset<? extends Field> inDataset, TrendLineParameters params,
                                 OracleRunner runner, DatasetImporterOracle datasetImporter) {
    this.inDataset = inDataset;
    this.params = params.getParams();
    this.sqlRunner = runner;
    this.datasetImporter = datasetImporter;
    // The result template selects the formula as a string literal and R² as a number from DUAL, so
    // the result reads no table.
    helper = new PolynomialTrendlineUtils(IdentifierEnquoterOracle.ENQUOTER::enquote,
      "SELECT '${formula}' as ${formulaAlias}, ${variance} as ${varianceAlias} FROM DUAL");
  }

  /**
   * The leading term keeps its own sign; later terms get an explicit operator and their magnitude,
   * so -2.5 becomes " - 2.5" and 3.0 becomes " + 3.0".
   */
  protected static String getValue(int index, RealMatrix coef, boolean first) {
    double v = coef.getEntry(index, 0);
    if (first) {
      return Double.toString(v);
    }
    if ( v<0 ) {
      return " - "+-v;
    }
    return " + "+v;
  }

  private static List<OracleField> generateStaticFields() {
    List<OracleField> fieldList = Lists.newArrayList();
    fieldList.add(new OracleField.Builder(TrendlineToolPolynomial.FX, FieldType.STRING)
      .withName("fx").build());
    fieldList.add(new OracleField.Builder(TrendlineToolPolynomial.R2, FieldType.DOUBLE)
      .withName("r2").build());
    return fieldList;
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {

    // Every later step reads this OracleDataset, including the name, connector and state given to
    // the result.
    final OracleDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);

    final OracleField sourceXField = dataset.getField(params.getXField());
    final OracleField sourceYField = dataset.getField(params.getYField());

    final ArrayList<OracleField> usedFields = Lists.newArrayList(sourceXField, sourceYField);
    final EntityType<OracleField> sourceEntityType = dataset.getEntityTypeForFields(usedFields);
    final QuerySpecification sourceQuery = dataset.getQuerySpec(sourceEntityType, usedFields);

    String seriesSQL = helper.generateSeriesQuery(sourceQuery.getTableSource(), sourceXField, sourceYField);
    final QuerySpecification seriesSQLSpec = QuerySpecification.newInstance(seriesSQL, sourceQuery);

    PolynomialTrendlineUtils.PolynomialQueryResultTransformer transformer =
      new PolynomialTrendlineUtils.PolynomialQueryResultTransformer(params.getOrder());

    // Runs the series query now and collects its rows into arrays for the regression, shaped by
    // the requested order.
    final PolynomialTrendlineUtils.SeriesResultHolder seriesResultHolder = sqlRunner.runQuery(seriesSQLSpec, transformer, cancellationService);

    OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
    ols.setNoIntercept(true);// the intercept is estimated as coefficient 0 of the x values
    ols.newSampleData(seriesResultHolder.getYvalues(), seriesResultHolder.getXvalues());
    // Row i of this column holds the coefficient of x^i, the layout the formula loop reads.
    RealMatrix coef = MatrixUtils.createColumnRealMatrix(ols.estimateRegressionParameters());

    StringBuilder formula = new StringBuilder();
    // Walks from the highest power down to x^2, then appends the linear and constant terms. With
    // coefficients 1, -2, 3 in rows 0..2 the formula is "3.0*x^2 - 2.0*x + 1.0". With only two
    // rows the loop is skipped and x is the leading term.
    for (int i = coef.getRowDimension()-1; i > 1 ; i--) {
      // the maximum coefficient to display is limited by the getOrder()
      formula.append( String.format("%s*x^%s", getValue(i,coef,formula.length()==0), i));
    }
    formula.append( String.format("%s*x%s", getValue(1,coef,formula.length()==0), getValue(0,coef,false)) );

    // Without an intercept Commons Math measures R² against zero; switching it back after fitting
    // measures R² against the mean of Y. The estimated coefficients are unchanged.
    ols.setNoIntercept(false);
    String resultSQL = helper.generateResultQuery(formula.toString(),
      IdentifierEnquoterOracle.ENQUOTER.enquote(TrendlineToolPolynomial.FX), ols.calculateRSquared(),
      IdentifierEnquoterOracle.ENQUOTER.enquote(TrendlineToolPolynomial.R2));

    final List<OracleField> fieldList = generateStaticFields();
    EntityType<OracleField> resultEntity = new EntityType<>(Collections.singletonList(TrendlineToolPolynomial.FX), fieldList);
    // The result query reads from DUAL, so the spec is built from its SQL alone.
    QuerySpecification querySpec = QuerySpecification.newInstance(resultSQL);
    List<String> columns = fieldList.stream().map(OracleField::getInternalName).collect(Collectors.toList());
    OracleSourceSql source = new OracleSourceSql(querySpec, columns,dataset.getSource());

    OracleDataset result = new OracleDataset.Builder()
      .withName(dataset.getName())
      .withConnectorId(dataset.getConnectorId())
      .withEntityTypes(Collections.singletonList(resultEntity))
      .withState(dataset.getState())
      .withSource(source)
      .build();

    resultReceiver.update(result);
  }
}
