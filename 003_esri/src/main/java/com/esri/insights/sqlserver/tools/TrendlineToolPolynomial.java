/*
 * Fits a polynomial trendline of the requested order to two fields of a SQL Server dataset.
 * execute has PolynomialTrendlineUtils build a series query and runs it; the transformer turns the
 * rows into a y vector and an x matrix, and an ordinary least squares regression fits them.
 * getValue writes the coefficients out as formula text, and that text and r2 go into
 * generateResultQuery, whose query becomes the returned dataset's source.
 */
package com.esri.insights.sqlserver.tools;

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
import com.esri.insights.sqlserver.DatasetImporterSqlServer;
import com.esri.insights.sqlserver.IdentifierEnquoterMSSQL;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerDataset;
import com.esri.insights.sqlserver.dataset.SqlServerField;
import com.esri.insights.sqlserver.dataset.source.SqlServerSourceSql;
import com.esri.insights.sqlserver.db.SQLServerSQLRunner;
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

  private final Dataset<? extends Field> dataset;
  private final TrendLineParameters.Params params;
  private final SQLServerSQLRunner sqlRunner;
  private final DatasetImporterSqlServer datasetImporter;
  private final PolynomialTrendlineUtils helper;

  public TrendlineToolPolynomial(Dataset<? extends Field> dataset,
                                 TrendLineParameters params,
                                 SQLServerSQLRunner runner,
                                 DatasetImporterSqlServer datasetImporter) {
    this.dataset = dataset;
    this.params = params.getParams();
    this.sqlRunner = runner;
    this.datasetImporter = datasetImporter;

    this.helper = new PolynomialTrendlineUtils(IdentifierEnquoterMSSQL.ENQUOTER::enquote);
  }

  /**
   * Formats one coefficient as a formula term. The leading term is printed as Double.toString
   * gives it; later terms get ' + ' or ' - ' and the absolute value. Example: -2.5 gives '-2.5'
   * when first and ' - 2.5' otherwise.
   */
  protected static String getValue(int index, RealMatrix coef, boolean first) {
    double v = coef.getEntry(index, 0);
    if (first) {
      return Double.toString(v);
    }
    if (v < 0) {
      return " - " + -v;
    }
    return " + " + v;
  }

  static List<SqlServerField> generateStaticFields() {
    List<SqlServerField> fieldList = Lists.newArrayList();
    fieldList.add(new SqlServerField.Builder(FX, FieldType.STRING).withName(FX).build());
    fieldList.add(new SqlServerField.Builder(R2, FieldType.DOUBLE).withName(R2).build());
    return fieldList;
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    SqlServerDataset inDataset =
      this.datasetImporter.importIfNotOwned(this.dataset, resultReceiver, toolServices.getQueryServiceProvider(), cancellationService);


    SqlServerField sourceXField = inDataset.getField(params.getXField());
    SqlServerField sourceYField = inDataset.getField(params.getYField());
    ArrayList<SqlServerField> usedFields = Lists.newArrayList(sourceXField, sourceYField);
    EntityType<SqlServerField> sourceEntityType = inDataset.getEntityTypeForFields(usedFields);
    QuerySpecification sourceQuery = inDataset.getQuerySpec(sourceEntityType, usedFields);

    // Unlike the linear tool, this series query is run here, over the source query's table source.
    String seriesSQL = this.helper.generateSeriesQuery(sourceQuery.getTableSource(), sourceXField, sourceYField);
    QuerySpecification seriesSQLSpec = QuerySpecification.newInstance(seriesSQL, sourceQuery);

    PolynomialTrendlineUtils.PolynomialQueryResultTransformer transformer = new PolynomialTrendlineUtils.PolynomialQueryResultTransformer(params.getOrder());
    PolynomialTrendlineUtils.SeriesResultHolder seriesResultHolder =
            this.sqlRunner.query(seriesSQLSpec, transformer, cancellationService);

    OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
    // The regression adds no intercept, and the formula prints coefficient 0 as the constant term
    // and coefficient i as the weight of x^i.
    ols.setNoIntercept(true);
    ols.newSampleData(seriesResultHolder.getYvalues(), seriesResultHolder.getXvalues());

    // One row per power, starting at power 0; at least two rows are needed, because the x term and
    // the constant are always read.
    final RealMatrix coef = MatrixUtils.createColumnRealMatrix(ols.estimateRegressionParameters());

    StringBuilder formula = new StringBuilder();
    // The first term appended leaves formula non-empty, so only that term prints without a sign.
    // Example: coefficients [1, -3, 2] give '2.0*x^2 - 3.0*x + 1.0'. With two coefficients the
    // loop is skipped and the x term leads.
    for (int i = coef.getRowDimension() - 1; i > 1; i--) {
      formula.append(String.format("%s*x^%s", getValue(i, coef, formula.length() == 0), i));
    }
    formula.append(String.format("%s*x%s", getValue(1, coef, formula.length() == 0), getValue(0, coef, false)));

    // With noIntercept false, calculateRSquared measures against the spread of y around its mean
    // instead of the raw sum of y squared; the fitted data stay as newSampleData stored them.
    ols.setNoIntercept(false);
    String resultSQL = this.helper.generateResultQuery(formula.toString(),
      IdentifierEnquoterMSSQL.ENQUOTER.enquote(FX), ols.calculateRSquared(), IdentifierEnquoterMSSQL.ENQUOTER.enquote(R2));


    List<SqlServerField> fieldList = generateStaticFields();
    EntityType<SqlServerField> resultEntity = new EntityType(Collections.singletonList(FX), fieldList);

    // Unlike the series query, this query is built without sourceQuery.
    QuerySpecification querySpec = QuerySpecification.newInstance(resultSQL);
    List<String> columns = fieldList.stream().map(SqlServerField::getInternalName).collect(Collectors.toList());
    SqlServerSourceSql source = new SqlServerSourceSql(querySpec, columns, inDataset.getSource());
    SqlServerDataset result = new SqlServerDataset.Builder()
      .withName(inDataset.getName())
      .withConnectorId(inDataset.getConnectorId())
      .withEntityTypes(Collections.singletonList(resultEntity))
      .withSourceItems(inDataset.getSourceItems())
      .withState(inDataset.getState())
      .withSource(source)
      .build();

    resultReceiver.update(result);
  }
}
