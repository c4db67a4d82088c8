/*
 * Fits a polynomial trendline to the X and Y fields of a dataset and publishes the fitted formula
 * and its R² as a new one-row dataset. The helper turns the dataset's source query into a series
 * query, and the transformer converts its rows into the y vector and x matrix for an
 * ordinary-least-squares fit. The coefficients are then written out as a text formula. The R² goes
 * into a second query that the helper builds from a constructor template, and that query becomes
 * the source of a static result dataset sent to the result receiver.
 */
package com.esri.insights.connectors.postgresql.base.tools;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.ResultReceiver;
import com.esri.insights.api.Tool;
import com.esri.insights.api.ToolServices;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.EntityType;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.State;
import com.esri.insights.api.analysis.TrendLineParameters;
import com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres;
import com.esri.insights.connectors.postgresql.base.DatasetImporterPostgres;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresDataset;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresQuerySpec;
import com.esri.insights.connectors.postgresql.base.dataset.source.PostgresSourceSql;
import com.esri.insights.jdbc.SQLRunner;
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

  /**
   * Output column names, used unquoted as field and internal names and in quoted form inside the
   * result SQL.
   */
  private static final String FX = "fx";
  private static final String R2 = "r2";

  private final Dataset<? extends Field> inDataset;
  private final TrendLineParameters.Params parameters;
  private final SQLRunner sqlRunner;
  private final DatasetImporterPostgres datasetImporter;
  private final PolynomialTrendlineUtils helper;

  public TrendlineToolPolynomial(
      Dataset<? extends Field> dataset,
      TrendLineParameters parameters,
      SQLRunner runner,
      DatasetImporterPostgres datasetImporter
  ) {
    inDataset = dataset;
    this.parameters = parameters.getParams();
    sqlRunner = runner;
    this.datasetImporter = datasetImporter;
    // The template selects the formula as a text literal and one numeric value, each under its own
    // alias; generateResultQuery below is given the formula, the R² and both quoted aliases.
    helper = new PolynomialTrendlineUtils(
        IdentifierEnquoterPostgres.ENQUOTER::enquote,
        "SELECT TEXT '${formula}' as ${formulaAlias}, ${variance} as ${varianceAlias}"
    );
  }

  /**
   * Reads row index of the single-column coefficient matrix as a formula term. The leading term
   * keeps its own sign, and later terms get an explicit " + " or " - " followed by the magnitude:
   * for example, -2.5 gives " - 2.5" when not first and "-2.5" when first.
   */
  protected static String getValue(int index, RealMatrix coef, boolean first) {
    double v = coef.getEntry(index, 0);
    if (first) {
      return Double.toString(v);
    }

    if (v < 0) {
      return " - " + (-v);
    }
    return " + " + v;
  }

  @Override
  public void execute(ResultReceiver resultReceiver, ToolServices toolServices, CancellationService cancellationService) {
    // Fields, queries, name, connector and source below all come from this returned dataset, not
    // from inDataset.
    PostgresDataset dataset = datasetImporter.importIfNotOwned(inDataset, resultReceiver, toolServices.getQueryServiceProvider(),
                                                               cancellationService);
    PostgresField sourceXField = dataset.getField(parameters.getXField());
    PostgresField sourceYField = dataset.getField(parameters.getYField());

    // X first, then Y; both the entity type and the source query are resolved for exactly these
    // two fields.
    ArrayList<PostgresField> usedFields = Lists.newArrayList(sourceXField, sourceYField);
    EntityType<PostgresField> sourceEntityType = dataset.getEntityTypeForFields(usedFields);
    String sourceQuery = dataset.getQuery(sourceEntityType, usedFields);

    String seriesSQL = helper.generateSeriesQuery(sourceQuery, sourceXField, sourceYField);

    // The transformer is given the polynomial order, and the holder it returns supplies the y
    // values and x rows used in the fit.
    PolynomialTrendlineUtils.PolynomialQueryResultTransformer transformer = new PolynomialTrendlineUtils.PolynomialQueryResultTransformer(
        parameters.getOrder());
    PolynomialTrendlineUtils.SeriesResultHolder result = sqlRunner.query(seriesSQL, transformer, cancellationService);

    OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
    // The library adds no intercept column, yet the formula treats coefficient 0 as the constant
    // term, so each x row from the holder must already carry that column.
    ols.setNoIntercept(true);
    ols.newSampleData(result.getYvalues(), result.getXvalues());

    RealMatrix coef = MatrixUtils.createColumnRealMatrix(ols.estimateRegressionParameters());

    StringBuilder formula = new StringBuilder();
    // Higher powers are written from the top down, and the x term and constant are always
    // appended. Coefficients [1.0, -2.0, 3.0] produce "3.0*x^2" in the loop, then " - 2.0*x +
    // 1.0", giving "3.0*x^2 - 2.0*x + 1.0". With two coefficients the loop is skipped and the x
    // term comes first. At least two coefficients are required, or getEntry(1) fails.
    for (int i = coef.getRowDimension() - 1; i > 1; i--) {
      formula.append(String.format("%s*x^%s", getValue(i, coef, formula.length() == 0), i));
    }
    formula.append(String.format("%s*x%s", getValue(1, coef, formula.length() == 0), getValue(0, coef, false)));

    // Turning the intercept back on makes calculateRSquared compare against the mean-centred total
    // sum of squares rather than the raw sum of squared y; the estimated coefficients stay the
    // same.
    ols.setNoIntercept(false);

    List<PostgresField> fieldList = Lists.newArrayList();
    fieldList.add(new PostgresField.Builder(FX, FieldType.STRING).withInternalName(FX).build());
    fieldList.add(new PostgresField.Builder(R2, FieldType.DOUBLE).withInternalName(R2).build());

    String resultSQL = helper.generateResultQuery(formula.toString(), IdentifierEnquoterPostgres.ENQUOTER.enquote(FX),
                                                  ols.calculateRSquared(),
                                                  IdentifierEnquoterPostgres.ENQUOTER.enquote(R2)
    );
    // One entity type keyed on fx, which describes the single row the FROM-less result SELECT
    // returns.
    EntityType<PostgresField> entityType = new EntityType<>(Collections.singletonList(FX), fieldList);

    List<String> columns = fieldList.stream().map(PostgresField::getInternalName).collect(Collectors.toList());
    PostgresQuerySpec querySpec = new PostgresQuerySpec(resultSQL);
    PostgresSourceSql source =
        new PostgresSourceSql(querySpec, columns, dataset.getSource());

    // The result is static, reuses the input's name and connector, and is stamped with the current
    // time.
    PostgresDataset resultDataset = new PostgresDataset.Builder()
        .withName(dataset.getName())
        .withConnectorId(dataset.getConnectorId())
        .withEntityTypes(Collections.singletonList(entityType))
        .withSourceItems(null)
        .withState(State.STATIC)
        .withCreated(System.currentTimeMillis())
        .withSource(source)
        .build();

    resultReceiver.update(resultDataset);

  }
}
