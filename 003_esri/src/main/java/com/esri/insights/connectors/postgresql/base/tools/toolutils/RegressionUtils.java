/*
 * Builds and runs the PostgreSQL aggregate queries behind a least-squares regression over an
 * arbitrary source subquery, on both raw and z-score standardized values. Callers go through four
 * stages in order. getMeanStddevResults measures means and standard deviations and stores z-score
 * SQL on the returned object. generateMatrix sums the products that StatsUtils turns into
 * coefficient matrices, and getFormulas renders those coefficients as display text and as SQL with
 * ${x}-style placeholders. getRegressionStats then runs the Durbin-Watson and sum-of-squares
 * queries, with every query wrapping the source as subquery d under the same NULL filter so all
 * stages aggregate the same rows.
 */
package com.esri.insights.connectors.postgresql.base.tools.toolutils;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.regression.RegressionStats;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.regression.MeanStddevResults;
import com.esri.insights.regression.RegressionQueryResults;
import com.esri.insights.regression.StatsUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.RealMatrix;

import static com.esri.insights.connectors.postgresql.IdentifierEnquoterPostgres.ENQUOTER;

public final class RegressionUtils {

  private RegressionUtils() {
  }

  /**
   * Produces one row holding the mean and sample standard deviation of y and of each x, with x
   * aliases numbered from 1 in list order; for two x fields the columns are YMEAN, YSTDDEV,
   * X1MEAN, X1STDDEV, X2MEAN, X2STDDEV.
   */
  static String buildMeanStddevSql(String sourceQuery, List<PostgresField> xfields, PostgresField yfield) {
    String escapeDepFieldName = ENQUOTER.enquote(yfield.getInternalName());
    StringBuilder sb = new StringBuilder("SELECT ")
      .append(String.format("AVG(%s::numeric) as YMEAN", escapeDepFieldName))
      .append(String.format(", STDDEV(%s::numeric) as YSTDDEV", escapeDepFieldName));
    for(int i = 0; i < xfields.size(); i++) {
      String indepFieldName = ENQUOTER.enquote(xfields.get(i).getInternalName());
      sb.append(String.format(", AVG(%s::numeric) as X%sMEAN", indepFieldName, String.valueOf(i + 1)));
      sb.append(String.format(", STDDEV(%s::numeric) as X%sSTDDEV", indepFieldName, String.valueOf(i + 1)));
    }
    sb.append(String.format(" FROM (%s) d", sourceQuery));
    // The same NULL filter is used by the later queries, so these means describe exactly the rows
    // the regression sums over.
    sb.append(getWhereNotNullClause(yfield, xfields));
    return sb.toString();
  }

  /**
   * Runs the mean/stddev query and returns its results extended with z-score SQL of the form
   * ((field - (mean))/stddev) for y and for each x, with the computed numbers written in as
   * literals; a mean of -2.5 and deviation of 4 yield ((x - (-2.5))/4). Later stages read these
   * expressions back from the returned object, so this must run before generateMatrix and
   * getRegressionStats.
   */
  public static MeanStddevResults getMeanStddevResults(SQLRunner sqlRunner, String sourceQuery, List<PostgresField> xfields,
                                                       PostgresField yfield, CancellationService cancellationService) {
    String sql = buildMeanStddevSql(sourceQuery, xfields, yfield);
    // Display names, not internal column names, are what the stats object uses to look up each x's
    // mean and deviation below.
    List<String> xfieldNames = xfields.stream().map(AbstractField::getName).collect(Collectors.toList());
    MeanStddevResults stats = StatsUtils.getMeanStddevQueryResults(sqlRunner, sql, xfieldNames, cancellationService);
    String zyfieldSql = new StringTemplate("((${yField} - (${yMean}))/${yStdDev})")
      .put("yField", ENQUOTER.enquote(yfield.getInternalName()))
      .put("yMean", stats.getYmean())
      .put("yStdDev", stats.getYstddev())
      .build();
    // Keyed by display name, so two x fields sharing a display name leave only the later field's
    // expression.
    HashMap<String, String> zxfieldsSql = new HashMap<>();
    for(int i = 0; i < xfields.size(); i++) {
      String indepFieldName = ENQUOTER.enquote(xfields.get(i).getInternalName());
      String xfieldName = xfields.get(i).getName();
      double xmean = stats.getXMean(xfieldName);
      double xstddev = stats.getXstddev(xfieldName);
      zxfieldsSql.put(xfieldName, new StringTemplate("((${xField} - (${xMean}))/${xStdDev})")
        .put("xField", indepFieldName)
        .put("xMean", xmean)
        .put("xStdDev", xstddev)
        .build());
    }
    // getFinalSql, getLinearIndependentVariableSQL and getNecessaryCalculationsSQL later read
    // these back through getZyfieldSql and getZxfieldsSql.
    stats.setZyfieldSql(zyfieldSql);
    stats.setZxfieldsSql(zxfieldsSql);
    return stats;
  }

  /**
   * Builds the aggregate query for the chosen model and hands it, with the x count, the stats and
   * the order, to StatsUtils, which runs it and builds the result matrices.
   */
  public static RegressionQueryResults generateMatrix(SQLRunner sqlRunner, String sourceQuery, List<PostgresField> xfields,
                                                      PostgresField yfield, MeanStddevResults stats,
                                                      Integer order, CancellationService cancellationService) {
    String finalSql = getFinalSql(sourceQuery, xfields, yfield, stats, order);

    return StatsUtils.generateMatrix(sqlRunner, finalSql, xfields.size(), stats, order, cancellationService);
  }

  /**
   * Every variant starts with the row count and the sum and mean of both raw and standardized y;
   * the remaining columns depend on whether the model is linear.
   */
  static String getFinalSql(String sourceQuery, List<PostgresField> xfields, PostgresField yfield, MeanStddevResults stats, Integer order) {
    String escapeDepFieldName = ENQUOTER.enquote(yfield.getInternalName());
    StringBuilder sb = new StringBuilder("SELECT COUNT(*) as TOTALCOUNT")
      .append(String.format(", SUM(%s::numeric) as YSUM", escapeDepFieldName))
      .append(String.format(", AVG(%s::numeric) as YMEAN", escapeDepFieldName))
      .append(new StringTemplate(", SUM(${zyField}) as ZYSUM").put("zyField", stats.getZyfieldSql()).build())
      .append(new StringTemplate(", AVG(${zyField}) as ZYMEAN").put("zyField", stats.getZyfieldSql()).build());
    // A null order and an order of 1 both select the multiple linear SQL; any other value selects
    // the polynomial SQL, which reads only the first x field.
    final boolean linear = order == null || order == 1;
    if(linear) {
      sb.append(getLinearIndependentVariableSQL(yfield, xfields, stats));
    }
    else {
      sb.append(getPolynomialVariableSQL(yfield, xfields, stats, order));
    }
    sb.append(String.format(" FROM (%s) d", sourceQuery));
    sb.append(getWhereNotNullClause(yfield, xfields));
    return sb.toString();
  }

  /**
   * Returns text like " WHERE y is not NULL AND x1 is not NULL AND x2 is not NULL" with a leading
   * space, ready to append after the FROM clause. The x list is joined after a fixed " AND ", so
   * at least one x field is expected.
   */
  static String getWhereNotNullClause(PostgresField yfield, Collection<PostgresField> xfields) {
    String notNullTempl = "%s is not NULL";
    StringBuilder sb = new StringBuilder(" WHERE ");
    sb.append(String.format(notNullTempl, ENQUOTER.enquote(yfield.getInternalName())));
    sb.append(" AND ");
    sb.append(xfields.stream()
      .map(f -> String.format(notNullTempl, ENQUOTER.enquote(f.getInternalName())))
      .collect(Collectors.joining(" AND ")));
    return sb.toString();
  }

  /**
   * Emits, for n x fields, the raw and standardized sums X i and ZX i, the cross-product sums for
   * each pair with j ≤ i, and the y-by-x product sums YX i and ZYZX i. Only the diagonal and lower
   * triangle of pairs are produced, since x_i·x_j equals x_j·x_i; two fields give X1X1, X2X1 and
   * X2X2.
   */
  static String getLinearIndependentVariableSQL(PostgresField yfield, List<PostgresField> xfields, MeanStddevResults stats) {
    String depFieldName = ENQUOTER.enquote(yfield.getInternalName());
    Map<String, String> zxfieldsSql = stats.getZxfieldsSql();
    StringBuilder xsql = new StringBuilder();
    for(int i = 1; i <= xfields.size(); i++) {
      String indepFieldName = ENQUOTER.enquote(xfields.get(i - 1).getInternalName());
      xsql.append(String.format(", SUM(%s::numeric) as X%s", indepFieldName, String.valueOf(i)));
      String xname = xfields.get(i - 1).getName();
      // Reuses the stored z expression, so these standardized sums use the same means and
      // deviations as the stats object.
      xsql.append(new StringTemplate(", SUM(${zxField}::numeric) as ZX${xIdx}")
        .put("zxField", zxfieldsSql.get(xname))
        .put("xIdx", String.valueOf(i))
        .build());
    }
    StringBuilder xxSql = new StringBuilder();
    for(int i = 1; i <= xfields.size(); i++) {
      String indepFieldName = ENQUOTER.enquote(xfields.get(i - 1).getInternalName());
      String xfieldName = xfields.get(i - 1).getName();
      double xmean = stats.getXMean(xfieldName);
      double xstddev = stats.getXstddev(xfieldName);
      // j runs only up to i, so n fields yield n(n+1)/2 pair columns, e.g. 3 for n = 2 and 6 for n
      // = 3.
      for(int j = 1; j <= i; j++) {
        String nextFieldName = ENQUOTER.enquote(xfields.get(j - 1).getInternalName());
        xxSql.append(String.format(", SUM(%s::numeric * %s::numeric) as X%sX%s ", indepFieldName, nextFieldName, String.valueOf(i), String.valueOf(j)));
        String nextXfieldName = xfields.get(j - 1).getName();
        double nextXmean = stats.getXMean(nextXfieldName);
        double nextXstddev = stats.getXstddev(nextXfieldName);
        // The standardized pair products are appended to xsql rather than xxSql and are rebuilt
        // inline from the mean and deviation instead of the stored expression.
        xsql.append(new StringTemplate(", SUM(((${xField} - ${xMean})/${xStdDev})::numeric *((${xField2} - ${xMean2})/${xStdDev2})::numeric) as ZX${xIdx}ZX${xIdx2}")
          .put("xField", indepFieldName)
          .put("xMean", xmean)
          .put("xStdDev", xstddev)
          .put("xField2", nextFieldName)
          .put("xMean2", nextXmean)
          .put("xStdDev2", nextXstddev)
          .put("xIdx", String.valueOf(i))
          .put("xIdx2", String.valueOf(j))
          .build());
      }
    }
    StringBuilder xySql = new StringBuilder();
    for(int i = 1; i <= xfields.size(); i++) {
      String indepFieldName = ENQUOTER.enquote(xfields.get(i - 1).getInternalName());
      // YX i sums y times x_i over the filtered rows.
      xySql.append(String.format(", SUM(%s::numeric*%s::numeric) as YX%s", depFieldName, indepFieldName, String.valueOf(i)));
      String xfieldName = xfields.get(i - 1).getName();
      double xstddev = stats.getXstddev(xfieldName);
      double xmean = stats.getXMean(xfieldName);
      xsql.append(new StringTemplate(", SUM(((${yField} - (${yMean}))/${yStdDev})::numeric *((${xField} - (${xMean}))/${xStdDev})::numeric) as ZYZX${xIdx}")
        .put("yField", depFieldName)
        .put("yMean", stats.getYmean())
        .put("yStdDev", stats.getYstddev())
        .put("xField", indepFieldName)
        .put("xMean", xmean)
        .put("xStdDev", xstddev)
        .put("xIdx", String.valueOf(i))
        .build());
    }
    // The resulting column order is all X/ZX sums, then the ZX pair sums, then the ZYZX sums (all
    // in xsql), followed by the raw pair sums and finally the YX sums.
    return xsql.toString() + xxSql.toString() + xySql.toString();
  }

  /**
   * Single-predictor polynomial sums from the first x field only: raw and standardized power sums
   * X k and ZX k for k from 1 to 2·order, and y-weighted sums YX k and ZYZX k for k from 1 to
   * order. For order 2 that is X1 to X4, ZX1 to ZX4, YX1, YX2, ZYZX1 and ZYZX2; any further x
   * fields are ignored.
   */
  static String getPolynomialVariableSQL(PostgresField yfield, List<PostgresField> xfields, MeanStddevResults stats, Integer order) {
    String depFieldName = ENQUOTER.enquote(yfield.getInternalName());
    String indepFieldName = ENQUOTER.enquote(xfields.get(0).getInternalName());
    String xfieldName = xfields.get(0).getName();
    double xmean = stats.getXMean(xfieldName);
    double xstddev = stats.getXstddev(xfieldName);
    StringBuilder sb = new StringBuilder();
    // Powers go up to 2·order, covering every degree reached by multiplying two terms of degree up
    // to order; here the numeric cast is applied after SUM rather than to each value.
    for(int i = 1; i <= order * 2; i++) {
      sb.append(String.format(", SUM(POWER(%1$s,%2$s))::numeric as X%2$s", indepFieldName, String.valueOf(i)));
      sb.append(new StringTemplate(", SUM(POWER((${xField} - ${xMean})/${xStdDev},${xIdx}))::numeric as ZX${xIdx}")
        .put("xField", indepFieldName)
        .put("xMean", xmean)
        .put("xStdDev", xstddev)
        .put("xIdx", String.valueOf(i))
        .build());
    }
    for(int i = 1; i <= order; i++) {
      sb.append(String.format(", SUM(%1$s::numeric*POWER(%2$s::numeric,%3$s)) as YX%3$s", depFieldName, indepFieldName, String.valueOf(i)));
      sb.append(new StringTemplate(", SUM(((${yField} - ${yMean})/${yStdDev})::numeric * POWER(((${xField} - ${xMean})/${xStdDev})::numeric, ${xIdx})) as ZYZX${xIdx}")
        .put("yField", depFieldName)
        .put("yMean", stats.getYmean())
        .put("yStdDev", stats.getYstddev())
        .put("xField", indepFieldName)
        .put("xMean", xmean)
        .put("xStdDev", xstddev)
        .put("xIdx", String.valueOf(i))
        .build());
    }
    return sb.toString();
  }

  /**
   * Reads the count, y means and coefficient matrices from the matrix results, runs the
   * Durbin-Watson query, then runs one sums-of-squares query and passes its row with everything
   * gathered to StatsUtils.createRegressionStats. The formula arguments are the getFormulas
   * strings still carrying ${x}-style placeholders, which the SQL builders bind.
   */
  public static RegressionStats getRegressionStats(SQLRunner sqlRunner, List<PostgresField> sourceKeyFields, String sourceQuery,
                                                   List<PostgresField> xfields, PostgresField yfield,
                                                   RegressionQueryResults matrix, MeanStddevResults meanstd, String formulaSql, String formulaSqlZ, String lagFormulaSql, String formulaStr, String formulaStrZ, String connectorId, CancellationService cancellationService) {
    // The y mean comes from the matrix query's YMEAN rather than from the mean/stddev query; both
    // run under the same filter.
    double ymean = matrix.getYmean();
    double ymeanZ = matrix.getZYmean();
    String zyfieldSql = meanstd.getZyfieldSql();
    Map<String, String> zxfieldsSql = meanstd.getZxfieldsSql();
    int totalCount = matrix.getTotalCount();
    RealMatrix coeffMatrix = matrix.getCoeffMatrix();
    RealMatrix coeffMatrixZ = matrix.getZCoeffMatrix();
    RealMatrix xtxInverse = matrix.getXtxInverse();
    RealMatrix xtxInverseZ = matrix.getZXtxInverse();
    Double durbinWatson = getDurbinWatson(sqlRunner, sourceKeyFields, sourceQuery, formulaSql, lagFormulaSql, xfields, yfield, cancellationService);
    // A null standardized coefficient matrix tells the SQL builder to leave out the Z sums of
    // squares.
    String sql = getNecessaryCalculationsSQL(sourceQuery, formulaSql, formulaSqlZ, xfields, yfield, ymean, ymeanZ, zyfieldSql, zxfieldsSql, coeffMatrixZ == null);
    return sqlRunner.query(sql, rs -> {
      // An aggregate query without GROUP BY returns one row, so finding none is treated as an
      // unexpected state and raises IllegalStateException.
      if(rs.next()) {
        List<String> xnames = xfields.stream().map(AbstractField::getName).collect(Collectors.toList());
        return StatsUtils.createRegressionStats(rs, totalCount, xfields.size(), coeffMatrix, coeffMatrixZ, xtxInverse, xtxInverseZ, durbinWatson, formulaStr, formulaStrZ, connectorId, xnames);
      }
      throw new IllegalStateException();
    }, cancellationService);
  }

  /**
   * Fills the query in two passes: String.format inserts the fitted-value formulas, which still
   * hold ${x}, ${x2}, … and ${zx}, ${zx2}, …, then a StringTemplate binds those with ${y},
   * ${yMean}, ${zy}, ${yMeanZ} and ${source}. SSR sums (fitted − mean)², SST sums (y − mean)², and
   * ZSSR and ZSST repeat this on the standardized scale when it exists.
   */
  static String getNecessaryCalculationsSQL(String sourceQuery, String formulaSql, String formulaSqlZ, List<PostgresField> xfields,
                                            PostgresField yfield, double ymean, double ymeanZ, String zyfieldSql, Map<String, String> zxfieldsSql, boolean standardizedIsNull) {
    StringBuilder sb = new StringBuilder("SELECT ")
      .append(String.format("SUM(POWER(%s - (${yMean}::numeric),2))::numeric  as SSR, ", formulaSql))
      .append("SUM(POWER(${y}::numeric - (${yMean}::numeric),2))::numeric  as SST  ");
    if(!standardizedIsNull) {
      sb.append(String.format(", SUM(POWER(%s - (${yMeanZ}::numeric),2))::numeric  as ZSSR, ", formulaSqlZ))
        .append("SUM(POWER(${zy}::numeric - (${yMeanZ}::numeric),2))::numeric  as ZSST ");
    }
    sb.append("FROM (${source}) d").append(getWhereNotNullClause(yfield, xfields));
    String sqlTmpl = sb.toString();
    StringTemplate sqlTemplate = new StringTemplate(sqlTmpl)
      .put("y", ENQUOTER.enquote(yfield.getInternalName()))
      .put("yMean", ymean)
      .put("source", sourceQuery);
    if(!standardizedIsNull) {
      sqlTemplate.put("zy", zyfieldSql)
        .put("yMeanZ", ymeanZ);
    }
    // The first x binds to ${x} and later ones to ${x2}, ${x3}, …, matching getFormulas, where
    // coefficient row i from 2 on refers to xfields.get(i − 1) as ${x i}.
    sqlTemplate.put("x", ENQUOTER.enquote(xfields.get(0).getInternalName()));
    if(!standardizedIsNull) {
      sqlTemplate.put("zx", zxfieldsSql.get(xfields.get(0).getName()));
    }
    for(int i = 1; i < xfields.size(); i++) {
      sqlTemplate.put(String.format("x%s", i + 1), ENQUOTER.enquote(xfields.get(i).getInternalName()));
      if(!standardizedIsNull) {
        sqlTemplate.put(String.format("zx%s", i + 1), zxfieldsSql.get(xfields.get(i).getName()));
      }
    }
    return sqlTemplate.build();
  }

  /**
   * Runs the Durbin-Watson query and reads its single numeric value back through StatsUtils.
   */
  public static double getDurbinWatson(SQLRunner sqlRunner, List<PostgresField> sourceKeyFields, String sourceQuery, String formulaSql, String lagFormulaSql,
                                       List<PostgresField> xfields, PostgresField yfield, CancellationService cancellationService) {
    String sql = getDurbinWatsonSQL(sourceKeyFields, sourceQuery, formulaSql, lagFormulaSql, xfields, yfield);
    return StatsUtils.getDoubleValFromSql(sqlRunner, sql, cancellationService);
  }

  /**
   * The outer query divides the sum of squared differences between each residual and the previous
   * one by the sum of squared residuals. Residuals are y minus the fitted formula, and the
   * previous row is taken with LAG ordered by the source key fields, so those keys set the
   * sequence and at least one key is needed for the ORDER BY.
   */
  static String getDurbinWatsonSQL(List<PostgresField> sourceKeyFields, String sourceQuery, String formulaSql, String lagFormulaSql,
                                   List<PostgresField> xfields, PostgresField yfield) {
    // On the first row LAG yields NULL, making top NULL, and SUM skips NULLs, so 100 rows give 99
    // differences over 100 squared residuals. The window runs after the WHERE filter, so rows
    // dropped for NULLs are not paired as neighbours.
    String sqlTmpl = new StringBuilder("SELECT SUM(t.top::numeric)/SUM(t.bottom::numeric) ")
      .append("FROM ( ")
      .append("SELECT ")
      .append(String.format("power((${y}::numeric - (%s)) - (LAG(${y}::numeric) OVER (ORDER BY ${lagOrderBy}) - (%s)),2) AS top, ", formulaSql, lagFormulaSql))
      .append(String.format("power((${y}::numeric - (%s)),2) AS bottom ", formulaSql))
      .append("FROM (${source}) d ")
      .append(getWhereNotNullClause(yfield, xfields))
      .append(") t ").toString();
    // Also fills the ${lagOrderBy} placeholders that getFormulas writes into lagFormulaSql.
    String lagOrderBy = sourceKeyFields.stream().map(field -> ENQUOTER.enquote(field.getInternalName())).collect(Collectors.joining(", "));
    StringTemplate sqlTemplate = new StringTemplate(sqlTmpl)
      .put("y", ENQUOTER.enquote(yfield.getInternalName()))
      .put("lagOrderBy", lagOrderBy)
      .put("source", sourceQuery);
    sqlTemplate.put("x", ENQUOTER.enquote(xfields.get(0).getInternalName()));
    for(int i = 1; i < xfields.size(); i++) {
      sqlTemplate.put(String.format("x%s", i+1), ENQUOTER.enquote(xfields.get(i).getInternalName()));
    }
    return sqlTemplate.build();
  }

  /**
   * Turns the coefficient column into three parallel strings: readable text with field names, SQL
   * over ${x} placeholders for the fitted value, and the same with each x wrapped in LAG for the
   * previous row. Row 0 is the intercept and row i ≥ 1 refers to xfields.get(i − 1), so the matrix
   * may have at most xfields.size() + 1 rows. Z formulas are built only when a Z coefficient
   * matrix exists; otherwise both Z strings are null.
   */
  public static StatsUtils.Formulas getFormulas(RegressionQueryResults results, List<PostgresField> xfields) {
    RealMatrix coeffMatrix = results.getCoeffMatrix();
    StringBuilder formulaStr = new StringBuilder();
    StringBuilder formulaSql = new StringBuilder();
    StringBuilder lagFormulaSql = new StringBuilder();
    //all constants
    String zeroCoeffVal = StatsUtils.getFirstValueFromMatrix(0, coeffMatrix);
    // Terms are concatenated with no operator between them, so each value from
    // getSubsequentValueFromMatrix is placed exactly as returned right after the previous term.
    formulaStr.append(String.format("%s", zeroCoeffVal));
    formulaSql.append(String.format("(%s)", zeroCoeffVal));
    lagFormulaSql.append(String.format("%s", zeroCoeffVal));
    //all singles
    String coeffVal = StatsUtils.getSubsequentValueFromMatrix(1, coeffMatrix);
    String xname = xfields.get(0).getName();
    formulaStr.append(String.format("%s*%s", coeffVal, xname));
    formulaSql.append(String.format("%s*(${x}::numeric)", coeffVal));
    // The LAG form refers to ${lagOrderBy}, which getDurbinWatsonSQL fills with the source key
    // columns.
    lagFormulaSql.append(String.format("%s*LAG(${x}::numeric) OVER (ORDER BY ${lagOrderBy})", coeffVal));
    //all multiples
    for(int i = 2; i < coeffMatrix.getRowDimension(); i++) {
      coeffVal = StatsUtils.getSubsequentValueFromMatrix(i, coeffMatrix);
      xname = xfields.get(i - 1).getName();
      formulaStr.append(String.format("%s*%s", coeffVal, xname));
      // Row i uses placeholder ${x i}, so row 2 becomes ${x2}, the name the SQL builders bind to
      // the second x field.
      formulaSql.append(String.format("%s*(${x%s}::numeric)", coeffVal, i));
      lagFormulaSql.append(String.format("%s*LAG(${x%s}::numeric) OVER (ORDER BY ${lagOrderBy})", coeffVal, i));
    }
    RealMatrix coeffMatrixZ = results.getZCoeffMatrix();
    if(coeffMatrixZ != null) {
      StringBuilder formulaStrZ = new StringBuilder();
      StringBuilder formulaSqlZ = new StringBuilder();
      //all constants
      String zeroCoeffValZ = StatsUtils.getFirstValueFromMatrix(0, coeffMatrixZ);
      // A standardized intercept equal to zero is left out of both Z formulas; abs maps -0.0 to
      // 0.0, so "0" and "-0.0" are both dropped while "0.001" is kept. parseDouble throws if the
      // string is not numeric.
      boolean noInterceptZ = true;
      if(Double.compare(Math.abs(Double.parseDouble(zeroCoeffValZ)), 0d) != 0) {
        noInterceptZ = false;
        formulaStrZ.append(String.format("%s", zeroCoeffValZ));
        formulaSqlZ.append(String.format("(%s)", zeroCoeffValZ));
      }
      //all single
      String coeffValZ = StatsUtils.getSubsequentValueFromMatrix(1, coeffMatrixZ);
      xname = xfields.get(0).getName();
      // Only the display text asks for the first coefficient with the noInterceptZ flag; the SQL
      // keeps the value from the two-argument call.
      formulaStrZ.append(String.format("%s*Z(%s)", StatsUtils.getSubsequentValueFromMatrix(1, coeffMatrixZ, noInterceptZ), xname));
      formulaSqlZ.append(String.format("%s*(${zx}::numeric)", coeffValZ));
      //all multiples
      for(int i = 2; i < coeffMatrixZ.getRowDimension(); i++) {
        coeffValZ = StatsUtils.getSubsequentValueFromMatrix(i, coeffMatrixZ);
        xname = xfields.get(i - 1).getName();
        formulaStrZ.append(String.format("%s*Z(%s)", coeffValZ, xname));
        // Standardized terms use ${zx i} placeholders, bound by getNecessaryCalculationsSQL to the
        // stored z expressions.
        formulaSqlZ.append(String.format("%s*(${zx%s}::numeric)", coeffValZ, i));
      }
      return new StatsUtils.Formulas(formulaStr.toString(), formulaSql.toString(), lagFormulaSql.toString(), formulaStrZ.toString(), formulaSqlZ.toString());
    }
    return new StatsUtils.Formulas(formulaStr.toString(), formulaSql.toString(), lagFormulaSql.toString(), null, null);
  }

}
