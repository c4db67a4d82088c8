/*
 * Builds dialect-specific SQL for regressing one dependent field on a list of independent fields,
 * runs it through an SQLRunner, and hands the single-row results to StatsUtils. The steps run in a
 * fixed order. getMeanStddevResults runs first and stores z-score SQL fragments in the returned
 * MeanStddevResults. generateMatrix then reads those fragments to sum raw and standardized terms.
 * getFormulas turns the resulting coefficient matrix into formula text and SQL. Finally
 * getRegressionStats runs the Durbin-Watson query and the SSR/SST query. Every query wraps the
 * caller's table source as subquery "d", drops rows where y or any x is null, and fills ${name}
 * placeholders through StringTemplate after the dialect has translated the surrounding functions.
 */
package com.esri.insights.connector.jdbc.tools.toolutils;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.regression.RegressionStats;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connector.jdbc.dataset.FieldJDBC;
import com.esri.insights.connector.jdbc.dataset.QuerySpecification;
import com.esri.insights.connector.jdbc.dialect.SQLDialect;
import com.esri.insights.connector.jdbc.dialect.SQLFunction;
import com.esri.insights.connector.jdbc.dialect.SQLFunctionName;
import com.esri.insights.connector.jdbc.dialect.SQLParameterType;
import com.esri.insights.jdbc.IdentifierEnquoter;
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

public final class RegressionUtils {
  /**
   * The dialect is kept because the not-null test, the column types and the LAG_OVER SQL are
   * looked up from it on each call rather than cached here.
   */
  private final SQLDialect sqlDialect;
  private final IdentifierEnquoter enquoter;
  /**
   * Each function is resolved once in the constructor; translate wraps its arguments in that
   * dialect's syntax, so every query here can be rebuilt for another dialect by swapping the
   * SQLDialect.
   */
  private final SQLFunction cast, count, sum, avg, stddev, divide, multiply, power;

  public RegressionUtils(SQLDialect sqlDialect) {
    this.sqlDialect = sqlDialect;
    this.enquoter = sqlDialect.getIdentifierEnquoter();
    this.cast = sqlDialect.getFunction(SQLFunctionName.CAST);
    this.sum = sqlDialect.getFunction(SQLFunctionName.SUM);
    this.count = sqlDialect.getFunction(SQLFunctionName.COUNT);
    this.avg = sqlDialect.getFunction(SQLFunctionName.AVG);
    this.stddev = sqlDialect.getFunction(SQLFunctionName.STDDEV);
    this.divide = sqlDialect.getFunction(SQLFunctionName.DIVIDE);
    this.multiply = sqlDialect.getFunction(SQLFunctionName.MULTIPLY);
    this.power = sqlDialect.getFunction(SQLFunctionName.POWER);
  }

  /**
   * Cast target to a numeric type for this dialect
   */
  private String toNumeric(String val) {
    // Every raw column and z-score expression is cast to the dialect's FIXED column type before it
    // is summed, averaged or multiplied, so integer columns do not fall into integer arithmetic.
    return cast.translate(val, sqlDialect.getColumnTypes().get(SQLParameterType.FIXED));
  }

  /**
   * Produces one aggregate row: YMEAN and YSTDDEV, then XnMEAN and XnSTDDEV numbered from 1 in
   * list order. For example, two x fields give six columns, so reordering xfields changes which
   * alias a field gets.
   */
  private QuerySpecification buildMeanStddevSql(QuerySpecification querySpec, final List<FieldJDBC> xfields, final FieldJDBC yfield) {
    String escapeDepFieldName = enquoter.enquote(yfield.getInternalName());
    StringBuilder sb = new StringBuilder("SELECT ")
        .append(String.format("%s AS YMEAN", avg.translate(toNumeric(escapeDepFieldName))))
        .append(String.format(",%s AS YSTDDEV", stddev.translate(toNumeric(escapeDepFieldName))));

    for (int i = 0; i < xfields.size(); i++) {
      String indepFieldName = enquoter.enquote(xfields.get(i).getInternalName());
      sb.append(String.format(", %s AS X%sMEAN", avg.translate(toNumeric(indepFieldName)), i + 1));
      sb.append(String.format(", %s AS X%sSTDDEV", stddev.translate(toNumeric(indepFieldName)), i + 1));
    }
    sb.append(String.format(" FROM (%s) d", querySpec.getTableSource()));
    // Uses the same not-null filter as the later queries, so the means and standard deviations
    // describe exactly the rows that are summed afterwards.
    sb.append(getWhereNotNullClause(yfield, xfields));
    return QuerySpecification.newInstance(sb.toString(), querySpec);
  }

  /**
   * Must run before generateMatrix and getRegressionStats, because it stores the z-score SQL they
   * read. Each fragment embeds the computed mean and standard deviation as literals; for example,
   * a y mean of 10 and a stddev of 2 give "y minus (10), divided by 2". x fragments are keyed by
   * display name, not internal name.
   */
  public MeanStddevResults getMeanStddevResults(SQLRunner sqlRunner, QuerySpecification querySpec, final List<FieldJDBC> xfields,
                                                final FieldJDBC yfield, CancellationService cancellationService) {
    QuerySpecification sql = buildMeanStddevSql(querySpec, xfields, yfield);
    List<String> xfieldNames = xfields.stream().map(AbstractField::getName).collect(Collectors.toList());
    MeanStddevResults stats = StatsUtils.getMeanStddevQueryResults(sqlRunner, sql, xfieldNames, cancellationService);

    // The dialect translates the divide with placeholders still in place, and StringTemplate then
    // substitutes the quoted column and the numeric literals into the finished text.
    String yfieldSql = "("+divide.translate("(${yField} - (${yMean}))", "${yStdDev}") + ")";
    String zyfieldSql = new StringTemplate(yfieldSql)
        .put("yField", enquoter.enquote(yfield.getInternalName()))
        .put("yMean", stats.getYmean())
        .put("yStdDev", stats.getYstddev())
        .build();
    HashMap<String, String> zxfieldsSql = new HashMap<>();
    String xfieldSql = "("+divide.translate("(${xField} - (${xMean}))", "${xStdDev}") +")";
    // Z-score for x fields
    for (int i = 0; i < xfields.size(); i++) {
      String indepFieldName = enquoter.enquote(xfields.get(i).getInternalName());
      String xfieldName = xfields.get(i).getName();
      // Lookups use the display name, matching the name list that was passed to StatsUtils when
      // the stats row was read.
      double xmean = stats.getXMean(xfieldName);
      double xstddev = stats.getXstddev(xfieldName);
      zxfieldsSql.put(xfieldName, new StringTemplate(xfieldSql)
          .put("xField", indepFieldName)
          .put("xMean", xmean)
          .put("xStdDev", xstddev)
          .build());
    }
    stats.setZyfieldSql(zyfieldSql);
    stats.setZxfieldsSql(zxfieldsSql);
    return stats;
  }

  /**
   * Generates the RealMatrices (normal and standardized) necessary to perform the regression
   * analysis calculations.
   *
   * @return the regression query results holding the matrices
   */
  public RegressionQueryResults generateMatrix(SQLRunner sqlRunner, QuerySpecification querySpec,
                                               final List<FieldJDBC> xfields, final FieldJDBC yfield,
                                               final MeanStddevResults stats,
                                               final Integer order, CancellationService cancellationService) {
    // The stats argument must come from getMeanStddevResults, because the final SQL reads its
    // z-score fragments. The order is forwarded so StatsUtils can shape the matrices to the branch
    // taken in getFinalSql.
    QuerySpecification finalSql = getFinalSql(querySpec, xfields, yfield, stats, order);
    return StatsUtils.generateMatrix(sqlRunner, finalSql, xfields.size(), stats, order, cancellationService);
  }

  private QuerySpecification getFinalSql(QuerySpecification querySpec, final List<FieldJDBC> xfields,
                                         final FieldJDBC yfield, final MeanStddevResults stats, final Integer order) {
    String escapeDepFieldName = enquoter.enquote(yfield.getInternalName());
    // Opens the single aggregate row with the count and the raw and standardized sums and means of
    // y, all over the null-filtered rows.
    StringBuilder sb = new StringBuilder(String.format("SELECT %s AS TOTALCOUNT", count.translate("*")))
        .append(String.format(", %s AS YSUM", sum.translate(toNumeric(escapeDepFieldName))))
        .append(String.format(", %s AS YMEAN", avg.translate(toNumeric(escapeDepFieldName))))
        .append(new StringTemplate(String.format(", %s AS ZYSUM", sum.translate("${zyField}")))
            .put("zyField", stats.getZyfieldSql()).build())
        .append(new StringTemplate(String.format(", %s AS ZYMEAN", avg.translate("${zyField}")))
            .put("zyField", stats.getZyfieldSql()).build());

    // A null order or an order of 1 selects the multi-field linear columns. Any other value
    // selects the polynomial columns, which read only the first x field.
    boolean linear = order == null || order == 1;

    if (linear) {
      sb.append(getLinearIndependentVariableSQL(yfield, xfields, stats));
    } else {
      sb.append(getPolynomialVariableSQL(yfield, xfields, stats, order));
    }
    sb.append(String.format(" FROM (%s) d", querySpec.getTableSource()));
    sb.append(getWhereNotNullClause(yfield, xfields));
    return QuerySpecification.newInstance(sb.toString(), querySpec);
  }

  /**
   * Where clause to prevent any null values from getting in the query.
   */
  public String getWhereNotNullClause(final FieldJDBC yfield, Collection<FieldJDBC> xfields) {
    // Emits " WHERE ", the not-null test on y, " AND ", and then one test per x field joined by
    // AND. For example, y with x1 and x2 gives three tests.
    SQLFunction isNotNull = sqlDialect.getFunction(SQLFunctionName.IS_NOT_NULL);
    StringBuilder sb = new StringBuilder(" WHERE ");
    sb.append(isNotNull.translate(enquoter.enquote(yfield.getInternalName())));
    sb.append(" AND ");
    sb.append(xfields.stream()
        .map(f -> isNotNull.translate(enquoter.enquote(f.getInternalName())))
        .collect(Collectors.joining(" AND ")));
    return sb.toString();
  }

  /**
   * Appends every sum the linear model needs. Per field these are Xi and ZXi, the lower-triangle
   * products XiXj and ZXiZXj with j no greater than i, and YXi and ZYZXi. The result begins with
   * ", " so it can follow the leading columns of getFinalSql.
   */
  public String getLinearIndependentVariableSQL(final FieldJDBC yfield, final List<FieldJDBC> xfields,
                                                final MeanStddevResults stats) {
    final String depFieldName = enquoter.enquote(yfield.getInternalName());
    Map<String, String> zxfieldsSql = stats.getZxfieldsSql();
    StringBuilder xsql = new StringBuilder();
    double xmean;
    double xstddev;

    // Get X vals
    for (int i = 1; i <= xfields.size(); i++) {
      String indepFieldName = enquoter.enquote(xfields.get(i - 1).getInternalName());
      xsql.append(String.format(", %s as X%s", sum.translate(toNumeric(indepFieldName)), i));
      // Get Z score for X vals
      String xname = xfields.get(i - 1).getName();
      // The standardized sum wraps the stored z-score fragment for this field, looked up by
      // display name in the map built by getMeanStddevResults.
      xsql.append(new StringTemplate(String.format(", %s AS ZX${xIdx}", sum.translate(toNumeric("${zxField}"))))
          .put("zxField", zxfieldsSql.get(xname)).put("xIdx", String.valueOf(i)).build());
    }

    // Get X^2 vals
    String zscoreTemplate = sum.translate(multiply.translate(toNumeric(divide.translate("(${xField} - (${xMean}))", "${xStdDev}")),
        toNumeric(divide.translate("(${xField2} - (${xMean2}))", "${xStdDev2}"))));
    StringBuilder xxSql = new StringBuilder();
    for (int i = 1; i <= xfields.size(); i++) {
      String indepFieldName = enquoter.enquote(xfields.get(i - 1).getInternalName());
      String xfieldName = xfields.get(i - 1).getName();
      xmean = stats.getXMean(xfieldName);
      xstddev = stats.getXstddev(xfieldName);

      // The product is symmetric, so only j up to i is generated. n fields give n(n+1)/2 columns;
      // for example, three fields give X1X1, X2X1, X2X2, X3X1, X3X2 and X3X3.
      for (int j = 1; j <= i; j++) {
        String nextFieldName = enquoter.enquote(xfields.get(j - 1).getInternalName());
        xxSql.append(String.format(", %s AS X%sX%s ",
            sum.translate(multiply.translate(toNumeric(indepFieldName), toNumeric(nextFieldName))), i, j));

        // Get Z score for X^2 vals
        String nextXfieldName = xfields.get(j - 1).getName();
        double nextXmean = stats.getXMean(nextXfieldName);
        double nextXstddev = stats.getXstddev(nextXfieldName);
        // The standardized product recomputes both z-scores inline from the means and stddevs,
        // rather than reusing the stored fragments. It is appended to xsql, so all standardized
        // products precede the raw XiXj and YXi columns.
        xsql.append(new StringTemplate(String.format(", %s AS ZX${xIdx}ZX${xIdx2}", zscoreTemplate))
            .put("xField", indepFieldName).put("xMean", xmean).put("xStdDev", xstddev)
            .put("xField2", nextFieldName).put("xMean2", nextXmean).put("xStdDev2", nextXstddev)
            .put("xIdx", String.valueOf(i)).put("xIdx2", String.valueOf(j)).build());
      }
    }

    // Get XY vals
    String zscoreTemplateY = sum.translate(multiply.translate(toNumeric(divide.translate("(${yField} - (${yMean}))", "${yStdDev}")),
        toNumeric(divide.translate("(${xField} - (${xMean}))", "${xStdDev}"))));
    StringBuilder xySql = new StringBuilder();
    for (int i = 1; i <= xfields.size(); i++) {
      String indepFieldName = enquoter.enquote(xfields.get(i - 1).getInternalName());
      // This is the raw y·xi cross-product sum, one column per field, aliased YX1, YX2 and onward.
      xySql.append(String.format(", %s AS YX%s",
          sum.translate(multiply.translate(toNumeric(depFieldName), toNumeric(indepFieldName))), i));

      // Get Z score for XY vals
      String xfieldName = xfields.get(i - 1).getName();
      xmean = stats.getXMean(xfieldName);
      xstddev = stats.getXstddev(xfieldName);
      // ${xIdx} is filled after the template is formatted, giving aliases such as ZYZX1. y's mean
      // and stddev come from the stored stats as literals.
      xsql.append(new StringTemplate(String.format(", %s AS ZYZX${xIdx}", zscoreTemplateY))
          .put("yField", depFieldName).put("yMean", stats.getYmean()).put("yStdDev", stats.getYstddev())
          .put("xField", indepFieldName).put("xMean", xmean).put("xStdDev", xstddev)
          .put("xIdx", String.valueOf(i)).build());
    }

    // The columns come out in this order: all X, ZX and z-product columns first, then the raw XiXj
    // products, then the raw YXi products.
    return (xsql.toString() + xxSql.toString() + xySql.toString());
  }

  /**
   * Builds power sums of the first x field only; any further entries in xfields affect nothing but
   * the null filter. For example, order 2 emits X1 through X4 and ZX1 through ZX4, then YX1, YX2,
   * ZYZX1 and ZYZX2, since the normal equations for degree k need powers up to 2k.
   */
  public String getPolynomialVariableSQL (final FieldJDBC yfield, final List<FieldJDBC> xfields,
                                          final MeanStddevResults stats, final Integer order) {
    final String depFieldName = enquoter.enquote(yfield.getInternalName());
    final String indepFieldName = enquoter.enquote(xfields.get(0).getInternalName());
    final String xfieldName = xfields.get(0).getName();
    final double xmean = stats.getXMean(xfieldName);
    final double xstddev = stats.getXstddev(xfieldName);

    final StringBuilder sb = new StringBuilder();

    // Here ${xIdx} serves as the exponent passed to the dialect's power function, and it is filled
    // with the loop index on each pass.
    String zscoreX = sum.translate(power.translate(toNumeric(
        divide.translate("(${xField} - (${xMean}))", "${xStdDev}")), "${xIdx}"));
    // Runs to twice the order because each normal-equation entry sums x raised to i+j, with i and
    // j each ranging up to the order.
    for (int i = 1; i <= order * 2; i++) {
      // Add X vals and get powers
      sb.append(String.format(", %s AS X%s", sum.translate(power.translate(toNumeric(indepFieldName), i)), i));
      // Get Z score
      sb.append(new StringTemplate(String.format(", %s AS ZX${xIdx}", zscoreX))
          .put("xField", indepFieldName).put("xMean", xmean).put("xStdDev", xstddev)
          .put("xIdx", String.valueOf(i)).build());
    }

    String zscoreYX = sum.translate(multiply.translate(toNumeric(divide.translate("(${yField} - (${yMean}))", "${yStdDev}")),
        power.translate(toNumeric(divide.translate("(${xField} - (${xMean}))", "${xStdDev}")), "${xIdx}")));
    for (int i = 1; i <= order; i++) {
      // Add XY vals
      String zscoreY = sum.translate(multiply.translate(toNumeric(depFieldName), power.translate(toNumeric(indepFieldName), i)));
      // This is the raw sum of y times x to the power i, one column per degree from 1 to the
      // order.
      sb.append(String.format(", %s as YX%s", zscoreY, i));
      // Get Z score
      sb.append(new StringTemplate(String.format(", %s as ZYZX${xIdx}", zscoreYX))
          .put("yField", depFieldName).put("yMean", stats.getYmean()).put("yStdDev", stats.getYstddev())
          .put("xField", indepFieldName).put("xMean", xmean).put("xStdDev", xstddev)
          .put("xIdx", String.valueOf(i)).build());
    }

    return sb.toString();
  }

  /**
   * Needs the formulas from getFormulas and the stats from getMeanStddevResults. It runs the
   * Durbin-Watson query first, then one query for SSR and SST, and combines both with the matrices
   * in StatsUtils. If the second query returns no row, it throws IllegalStateException.
   */
  public RegressionStats getRegressionStats(SQLRunner sqlRunner, List<FieldJDBC> sourceKeyFields,
                                            final QuerySpecification querySpec,
                                            final List<FieldJDBC> xfields, final FieldJDBC yfield,
                                            final RegressionQueryResults matrix, final MeanStddevResults meanstd,
                                            final String formulaSql, final String formulaSqlZ,
                                            final String lagFormulaSql,
                                            final String formulaStr, final String formulaStrZ,
                                            final String connectorId, CancellationService cancellationService) {
    final double ymean = matrix.getYmean();
    final double ymeanZ = matrix.getZYmean();
    final String zyfieldSql = meanstd.getZyfieldSql();
    final Map<String, String> zxfieldsSql = meanstd.getZxfieldsSql();
    final int totalCount = matrix.getTotalCount();
    final RealMatrix coeffMatrix = matrix.getCoeffMatrix();
    final RealMatrix coeffMatrixZ = matrix.getZCoeffMatrix();
    final RealMatrix xtxInverse = matrix.getXtxInverse();
    final RealMatrix xtxInverseZ = matrix.getZXtxInverse();

    final double durbinWatson = getDurbinWatson(sqlRunner, sourceKeyFields, querySpec, formulaSql, lagFormulaSql, xfields, yfield, cancellationService);
    // A null standardized coefficient matrix drops the ZSSR and ZSST columns, along with their
    // placeholders, from the query.
    QuerySpecification sql = getNecessaryCalculationsSQL(querySpec, formulaSql, formulaSqlZ, xfields, yfield, ymean, ymeanZ,
        zyfieldSql, zxfieldsSql, coeffMatrixZ == null);
    return sqlRunner.query(sql, rs -> {
      if (rs.next()) {
        List<String> xnames = xfields.stream().map(AbstractField::getName).collect(Collectors.toList());
        return StatsUtils.createRegressionStats(rs, totalCount, xfields.size(), coeffMatrix, coeffMatrixZ, xtxInverse,
            xtxInverseZ, durbinWatson, formulaStr, formulaStrZ, connectorId, xnames);
      } else {
        throw new IllegalStateException();
      }
    }, cancellationService);
  }

  private QuerySpecification getNecessaryCalculationsSQL(QuerySpecification querySpec,
                                                         String formulaSql, String formulaSqlZ,
                                                         final List<FieldJDBC> xfields, final FieldJDBC yfield,
                                                         double ymean, double ymeanZ, String zyfieldSql,
                                                         Map<String, String> zxfieldsSql, boolean standardizedIsNull) {
    // SSR sums the squared distance of each predicted value from the literal y mean; SST sums the
    // squared distance of each actual y from it. formulaSql still carries ${x}, ${x2} and onward,
    // which are filled below.
    String ssr = toNumeric(sum.translate(power.translate(formulaSql + "-" + toNumeric("${yMean}"), 2)));
    String sst = toNumeric(sum.translate(power.translate(toNumeric("${y}") + "-" + toNumeric("${yMean}"), 2)));
    StringBuilder sb = new StringBuilder("SELECT ").append(String.format("%s as SSR, ", ssr))
        .append(String.format("%s as SST ", sst));
    if (!standardizedIsNull) {
      String zssr = toNumeric(sum.translate(power.translate(formulaSqlZ + "-" + toNumeric("${yMeanZ}"), 2)));
      String zsst = toNumeric(sum.translate(power.translate(toNumeric("${zy}") + "-" + toNumeric("${yMeanZ}"), 2)));
      sb.append(String.format(", %s as ZSSR, ", zssr)).append(String.format("%s as ZSST ", zsst));
    }
    // ${source} is a placeholder here and is filled with the table source together with the other
    // template values.
    sb.append("FROM (${source}) d").append(getWhereNotNullClause(yfield, xfields));

    String sqlTmpl = sb.toString();
    StringTemplate sqlTemplate = new StringTemplate(sqlTmpl)
        .put("y", enquoter.enquote(yfield.getInternalName()))
        .put("yMean", ymean)
        .put("source", querySpec.getTableSource());
    if (!standardizedIsNull) {
      sqlTemplate.put("zy", zyfieldSql)
          .put("yMeanZ", ymeanZ);
    }
    // Uses the same numbering as getFormulas: the first field is ${x} or ${zx}, and the field at
    // 0-based index i is ${x(i+1)}. For example, three fields map to x, x2 and x3.
    sqlTemplate.put("x", enquoter.enquote(xfields.get(0).getInternalName()));
    if (!standardizedIsNull) {
      sqlTemplate.put("zx", zxfieldsSql.get(xfields.get(0).getName()));
    }
    for (int i = 1; i < xfields.size(); i++) {
      sqlTemplate.put(String.format("x%s", i + 1), enquoter.enquote(xfields.get(i).getInternalName()));
      if (!standardizedIsNull) {
        sqlTemplate.put(String.format("zx%s", i + 1), zxfieldsSql.get(xfields.get(i).getName()));
      }
    }

    return QuerySpecification.newInstance(sqlTemplate.build(), querySpec);
  }

  /**
   * Computes the sum of squared differences between consecutive residuals, divided by the sum of
   * squared residuals. Row order for the lag comes from sourceKeyFields, so the result depends on
   * those key fields ordering the rows.
   */
  public double getDurbinWatson(SQLRunner sqlRunner, List<FieldJDBC> sourceKeyFields, QuerySpecification querySpec,
                                final String formulaSql, final String lagFormulaSql,
                                final List<FieldJDBC> xfields, final FieldJDBC yfield,
                                CancellationService cancellationService) {
    QuerySpecification sql = getDurbinWatsonSQL(sourceKeyFields, querySpec, formulaSql, lagFormulaSql, xfields, yfield);
    return getDoubleValFromSql(sqlRunner, sql, cancellationService);
  }

  private QuerySpecification getDurbinWatsonSQL(List<FieldJDBC> sourceKeyFields, QuerySpecification querySpec,
                                                final String formulaSql, final String lagFormulaSql,
                                                final List<FieldJDBC> xfields, final FieldJDBC yfield) {
    // The outer query divides the two column sums of the inner subquery t, returning a single
    // value.
    String colSql = divide.translate(sum.translate(toNumeric("t.tops")), sum.translate(toNumeric("t.bottom")));
    String lagSql = sqlDialect.createSql(SQLFunctionName.LAG_OVER, toNumeric("${y}"), "${lagOrderBy}");
    // The squared difference between this row's residual (y minus formula) and the previous row's
    // residual. The previous residual is built from LAG_OVER on y and the lagged formula from
    // getFormulas.
    String topSql = power.translate(String.format("(%s - (%s)) - (%s - (%s))",
        toNumeric("${y}"), formulaSql, lagSql, lagFormulaSql), 2);
    String bottomSql = power.translate(toNumeric("${y}") + "-(" + formulaSql + ")", 2);
    String sqlTmpl = new StringBuilder("SELECT " + colSql)
        .append(" FROM ( ").append("SELECT ")
        .append(String.format("%s AS tops, ", topSql))
        .append(String.format("%s AS bottom ", bottomSql))
        .append("FROM (${source}) d ")
        .append(getWhereNotNullClause(yfield, xfields)).append(") t ").toString();

    // The key columns are quoted and joined with ", ". They fill ${lagOrderBy} both in the lag of
    // y built here and inside lagFormulaSql.
    String lagOrderBy = sourceKeyFields.stream()
        .map(field -> enquoter.enquote(field.getInternalName()))
        .collect(Collectors.joining(", "));
    StringTemplate sqlTemplate = new StringTemplate(sqlTmpl)
        .put("y", enquoter.enquote(yfield.getInternalName()))
        .put("lagOrderBy", lagOrderBy)
        .put("source", querySpec.getTableSource());
    // The formula placeholders ${x}, ${x2} and onward are filled just as in the SSR/SST query, so
    // every x field must appear in the same order used to build the formulas.
    sqlTemplate.put("x", enquoter.enquote(xfields.get(0).getInternalName()));
    for (int i = 1; i < xfields.size(); i++) {
      sqlTemplate.put(String.format("x%s", i + 1), enquoter.enquote(xfields.get(i).getInternalName()));
    }
    return QuerySpecification.newInstance(sqlTemplate.build(), querySpec);
  }

  /**
   * Reads column 1 of the first row. A query that returns no row raises IllegalStateException
   * instead of yielding a default value.
   */
  private static double getDoubleValFromSql(SQLRunner sqlRunner, QuerySpecification sql,
                                            CancellationService cancellationService) {
    return sqlRunner.query(sql, rs -> {
      if (rs.next()) {
        return rs.getDouble(1);
      } else {
        throw new IllegalStateException();
      }
    }, cancellationService);
  }

  /**
   * Builds the regression formula from the coefficient matrices: as text, as SQL and as lagged SQL, plus the
   * standardized forms when a standardized coefficient matrix exists. The SQL forms are used when calculating
   * the Durbin Watson and other necessary data for the regression analysis; the text forms get passed into
   * RegressionStats.
   */
  public StatsUtils.Formulas getFormulas(RegressionQueryResults results, final List<FieldJDBC> xfields) {
    // Row 0 of the coefficient matrix is the intercept, and row i is the coefficient for xfields
    // entry i-1. Each term is appended right after the previous one, with no operator added here.
    RealMatrix coeffMatrix = results.getCoeffMatrix();
    StringBuilder formulaStr = new StringBuilder();
    StringBuilder formulaSql = new StringBuilder();
    StringBuilder lagFormulaSql = new StringBuilder();
    String zeroCoeffVal = StatsUtils.getFirstValueFromMatrix(0, coeffMatrix);
    formulaStr.append(String.format("%s", zeroCoeffVal));
    formulaSql.append(String.format("(%s)", zeroCoeffVal));
    lagFormulaSql.append(String.format("%s", zeroCoeffVal));
    String coeffVal = StatsUtils.getSubsequentValueFromMatrix(1, coeffMatrix);
    String xname = xfields.get(0).getName();
    formulaStr.append(String.format("%s*%s", coeffVal, xname));
    // The dialect's multiply output keeps "%s" as its first argument, which String.format then
    // replaces with the coefficient text. That output therefore must contain no other percent
    // sign.
    formulaSql.append(String.format(multiply.translate("%s", toNumeric("${x}")),coeffVal));
    // The lagged form applies LAG_OVER to each x, keeping ${lagOrderBy} for getDurbinWatsonSQL to
    // fill.
    String lagSql = multiply.translate("%s", sqlDialect.createSql(SQLFunctionName.LAG_OVER, toNumeric("${x}"), "${lagOrderBy}"));
    lagFormulaSql.append(String.format(lagSql, coeffVal));
    for (int i = 2; i < coeffMatrix.getRowDimension(); i++) {
      coeffVal = StatsUtils.getSubsequentValueFromMatrix(i, coeffMatrix);
      xname = xfields.get(i - 1).getName();
      formulaStr.append(String.format("%s*%s", coeffVal, xname));
      // Two format arguments fill two slots: the coefficient takes the multiply operand and i
      // completes the placeholder name. For example, i = 2 gives ${x2}, matching the numbering
      // used when the templates are filled.
      formulaSql.append(String.format(multiply.translate("%s", toNumeric("${x%s}")), coeffVal, i));
      String lagX = multiply.translate("%s", sqlDialect.createSql(SQLFunctionName.LAG_OVER, toNumeric("${x%s}"), "${lagOrderBy}"));
      lagFormulaSql.append(String.format(lagX, coeffVal, i));
    }
    RealMatrix coeffMatrixZ = results.getZCoeffMatrix();
    if (coeffMatrixZ != null) {
      StringBuilder formulaStrZ = new StringBuilder();
      StringBuilder formulaSqlZ = new StringBuilder();
      // The standardized intercept is left out of both the text and the SQL when it parses to
      // exactly zero. The flag also goes to StatsUtils when formatting the first standardized
      // term's text.
      boolean noInterceptZ = true;
      String zeroCoeffValZ = StatsUtils.getFirstValueFromMatrix(0, coeffMatrixZ);
      if (Double.compare(Math.abs(Double.parseDouble(zeroCoeffValZ)), 0d) != 0) {
        noInterceptZ = false;
        formulaStrZ.append(String.format("%s", zeroCoeffValZ));
        formulaSqlZ.append(String.format("(%s)", zeroCoeffValZ));
      }
      String coeffValZ = StatsUtils.getSubsequentValueFromMatrix(1, coeffMatrixZ);
      xname = xfields.get(0).getName();
      formulaStrZ.append(String.format("%s*Z(%s)", StatsUtils.getSubsequentValueFromMatrix(1, coeffMatrixZ, noInterceptZ), xname));
      // The SQL side of the first standardized term uses the plain coefficient value. The ${zx}
      // placeholder is later filled with the stored z-score fragment for the first field.
      formulaSqlZ.append(String.format(multiply.translate("%s", toNumeric("${zx}")), coeffValZ));
      // Remaining standardized terms take their coefficients from the standardized matrix and name
      // the fields Z(name) in the text and ${zxN} in the SQL. The loop is bounded by the raw
      // matrix's row count.
      for (int i = 2; i < coeffMatrix.getRowDimension(); i++) {
        coeffValZ = StatsUtils.getSubsequentValueFromMatrix(i, coeffMatrixZ);
        xname = xfields.get(i - 1).getName();
        formulaStrZ.append(String.format("%s*Z(%s)", coeffValZ, xname));
        formulaSqlZ.append(String.format(multiply.translate("%s", toNumeric("${zx%s}")), coeffValZ, i));
      }
      return new StatsUtils.Formulas(formulaStr.toString(), formulaSql.toString(), lagFormulaSql.toString(),
          formulaStrZ.toString(), formulaSqlZ.toString());
    } else {
      // Without a standardized matrix, both standardized formulas are null. getRegressionStats
      // mirrors this by testing the Z matrix for null.
      return new StatsUtils.Formulas(formulaStr.toString(), formulaSql.toString(), lagFormulaSql.toString(),
          null, null);
    }
  }
}
