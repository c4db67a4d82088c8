/*
 * Builds and runs HANA SQL for least-squares regression over a query's table source, in a fixed
 * order of calls. getMeanStddevResults runs first: it gets means and standard deviations and
 * stores z-score SQL fragments on the returned MeanStddevResults. generateMatrix then sums raw and
 * standardized cross-products, and StatsUtils turns those sums into coefficient matrices.
 * getFormulas renders the coefficients as SQL templates, and getRegressionStats uses those
 * templates to run the Durbin-Watson and SSR/SST queries. Every query wraps the source as a
 * derived table aliased d and drops rows with a NULL dependent or independent value.
 */
package com.esri.insights.saphana.tools.toolutils;

import static com.esri.insights.saphana.IdentifierEnquoterHANA.ENQUOTER;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.analysis.AbstractField;
import com.esri.insights.api.analysis.regression.RegressionStats;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.regression.MeanStddevResults;
import com.esri.insights.regression.RegressionQueryResults;
import com.esri.insights.regression.StatsUtils;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;
import com.esri.insights.saphana.db.HanaSQLRunner;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.RealMatrix;

public final class RegressionUtils {

  /**
   * Static helpers only, so instances are not allowed.
   */
  private RegressionUtils() {
  }

  /**
   * Produces one aggregate row: YMEAN and YSTDDEV, then XiMEAN and XiSTDDEV numbered from 1 in
   * list order. For two x fields the columns are YMEAN, YSTDDEV, X1MEAN, X1STDDEV, X2MEAN,
   * X2STDDEV.
   */
  private static HanaQuery buildMeanStddevSql(HanaQuery querySpec, List<HanaField> xfields, HanaField yfield) {
    String escapeDepFieldName = ENQUOTER.enquote(yfield.getInternalName());
    // Casting to DECIMAL(38,8) makes AVG and STDDEV work in fixed-point decimal rather than in the
    // column's own type.
    final StringBuilder sb = new StringBuilder("SELECT ")
        .append(String.format("AVG(CAST(%s AS DECIMAL(38,8))) as YMEAN", escapeDepFieldName))
        .append(String.format(", STDDEV(CAST(%s AS DECIMAL(38,8))) as YSTDDEV", escapeDepFieldName));

    for (int i = 0; i < xfields.size(); ++i) {
      String indepFieldName = ENQUOTER.enquote(xfields.get(i).getInternalName());
      sb.append(String.format(", AVG(CAST(%s AS DECIMAL(38,8))) as X%sMEAN", indepFieldName, String.valueOf(i + 1)));
      sb.append(String.format(", STDDEV(CAST(%s AS DECIMAL(38,8))) as X%sSTDDEV", indepFieldName, String.valueOf(i + 1)));
    }
    sb.append(String.format(" FROM (%s) d", querySpec.getTableSource()));
    // The same NULL filter is used by every query here, so means, sums and counts all describe the
    // same set of rows.
    sb.append(getWhereNotNullClause(yfield, xfields));
    return HanaQuery.newInstance(sb.toString(), querySpec);
  }

  /**
   * Runs the mean/stddev query, then stores on the result the SQL that standardizes each field as
   * (value - mean) / stddev. getFinalSql and the standardized SSR/SST query read these fragments,
   * so this call must come before them.
   */
  public static MeanStddevResults getMeanStddevResults(HanaSQLRunner sqlRunner, HanaQuery querySpec, List<HanaField> xfields, HanaField yfield,
                                                       CancellationService cancellationService) {
    HanaQuery sql = buildMeanStddevSql(querySpec, xfields, yfield);
    // Results are looked up by display name (getName), while SQL uses the quoted internal name.
    final List<String> xfieldNames = xfields.stream().map(AbstractField::getName).collect(Collectors.toList());
    MeanStddevResults stats = StatsUtils.getMeanStddevQueryResults(sqlRunner, sql, xfieldNames, cancellationService);
    // With a mean of 10 and a stddev of 2, a y of 14 becomes (14 - 10) / 2 = 2. The parentheses
    // around the mean keep a negative mean as a single operand.
    String zyfieldSql = new StringTemplate("((${yField} - (${yMean}))/${yStdDev})")
        .put("yField", ENQUOTER.enquote(yfield.getInternalName()))
        .put("yMean", stats.getYmean())
        .put("yStdDev", stats.getYstddev())
        .build();
    // Keyed by each x field's display name, the same key that getLinearIndependentVariableSQL and
    // getNecessaryCalculationsSQL use to look up the fragments.
    HashMap<String, String> zxfieldsSql = new HashMap<>();
    for (int i = 0; i < xfields.size(); ++i) {
      String indepFieldName = ENQUOTER.enquote(xfields.get(i).getInternalName());
      String xfieldName = xfields.get(i).getName();
      double xmean = stats.getXMean(xfieldName);
      double xstddev = stats.getXstddev(xfieldName);
      zxfieldsSql.put(xfieldName,
          new StringTemplate("((${xField} - (${xMean}))/${xStdDev})")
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
   * Builds the sums query and hands it to StatsUtils, which needs the x count and order to know
   * which columns to read.
   */
  public static RegressionQueryResults generateMatrix(HanaSQLRunner sqlRunner, HanaQuery querySpec,
                                                      List<HanaField> xfields, HanaField yfield, MeanStddevResults stats, Integer order,
                                                      CancellationService cancellationService) {
    HanaQuery finalSql = getFinalSql(querySpec, xfields, yfield, stats, order);
    return StatsUtils.generateMatrix(sqlRunner, finalSql, xfields.size(), stats, order, cancellationService);
  }

  /**
   * Columns common to both models come first: row count, raw and standardized y sums and means.
   * The model-specific sums follow. ZYSUM and ZYMEAN depend on stats already holding the z-score
   * SQL.
   */
  public static HanaQuery getFinalSql(HanaQuery querySpec, List<HanaField> xfields, HanaField yfield,
                                      MeanStddevResults stats, Integer order) {
    final String escapeDepFieldName = ENQUOTER.enquote(yfield.getInternalName());
    final StringBuilder sb = new StringBuilder("SELECT COUNT(*) as TOTALCOUNT")
        .append(String.format(", SUM(CAST(%s AS DECIMAL(38,8))) as YSUM", escapeDepFieldName))
        .append(String.format(", AVG(CAST(%s AS DECIMAL(38,8))) as YMEAN", escapeDepFieldName))
        .append(new StringTemplate(", SUM(${zyField}) as ZYSUM")
            .put("zyField", stats.getZyfieldSql())
            .build())
        .append(new StringTemplate(", AVG(${zyField}) as ZYMEAN")
            .put("zyField", stats.getZyfieldSql())
            .build());

    // A null order counts as linear. The null test runs before order == 1, so unboxing never sees
    // null.
    boolean linear = order == null || order == 1;
    if (linear) {
      sb.append(getLinearIndependentVariableSQL(yfield, xfields, stats));
    } else {
      sb.append(getPolynomialVariableSQL(yfield, xfields, stats, order));
    }
    sb.append(String.format(" FROM (%s) d", querySpec.getTableSource()));
    sb.append(getWhereNotNullClause(yfield, xfields));
    return HanaQuery.newInstance(sb.toString(), querySpec);
  }


  /**
   * Gives " WHERE <y> is not NULL AND <x1> is not NULL AND <x2> is not NULL". The leading space
   * lets callers append it right after the derived-table alias.
   */
  public static String getWhereNotNullClause(HanaField yfield, Collection<HanaField> xfields) {
    String notNullTempl = "%s is not NULL";
    final StringBuilder sb = new StringBuilder(" WHERE ");
    sb.append(String.format(notNullTempl, ENQUOTER.enquote(yfield.getInternalName())));
    sb.append(" AND ");
    sb.append(xfields.stream().map(f -> String.format(notNullTempl, ENQUOTER.enquote(f.getInternalName())))
        .collect(Collectors.joining(" AND ")));
    return sb.toString();
  }

  /* Linear */
  private static String getLinearIndependentVariableSQL(HanaField yfield, List<HanaField> xfields, MeanStddevResults stats) {
    String depFieldName = ENQUOTER.enquote(yfield.getInternalName());
    Map<String, String> zxfieldsSql = stats.getZxfieldsSql();
    StringBuilder xsql = new StringBuilder();
    // Field indexes here are 1-based, so X1 is xfields.get(0), matching the mean/stddev column
    // numbering.
    for (int i = 1; i <= xfields.size(); ++i) {
      String indepFieldName = ENQUOTER.enquote(xfields.get(i - 1).getInternalName());
      String xname = xfields.get(i - 1).getName();
      xsql.append(String.format(", SUM(CAST(%s AS DECIMAL(38,8))) as X%s", indepFieldName, String.valueOf(i)));
      xsql.append(new StringTemplate(", SUM(CAST(${zxField} AS DECIMAL(38,8)))  as ZX${xIdx}")
          .put("zxField", zxfieldsSql.get(xname))
          .put("xIdx", String.valueOf(i)).build());
    }

    StringBuilder xxSql = new StringBuilder();
    for (int i = 1; i <= xfields.size(); ++i) {
      String indepFieldName = ENQUOTER.enquote(xfields.get(i - 1).getInternalName());
      String xfieldName = xfields.get(i - 1).getName();
      double xmean = stats.getXMean(xfieldName);
      double xstddev = stats.getXstddev(xfieldName);
      // Only j <= i is produced, the lower triangle of the symmetric product matrix including its
      // diagonal. Two fields give X1X1, X2X1 and X2X2, which is n(n+1)/2 = 3 columns.
      for (int j = 1; j <= i; ++j) {
        String nextFieldName = ENQUOTER.enquote(xfields.get(j - 1).getInternalName());
        xxSql.append(String.format(", SUM(CAST(%s AS DECIMAL(38,8))*CAST(%s AS DECIMAL(38,8))) as X%sX%s ", indepFieldName, nextFieldName, i, j));
        String nextXfieldName = xfields.get(j - 1).getName();
        double nextXmean = stats.getXMean(nextXfieldName);
        double nextXstddev = stats.getXstddev(nextXfieldName);
        // The standardized products rebuild the z-score inline from mean and stddev instead of
        // using the stored fragment. The result is the same expression.
        xsql.append(new StringTemplate(", SUM(CAST(((${xField} - ${xMean})/${xStdDev}) AS DECIMAL(38,8)) * CAST(((${xField2} - ${xMean2})/${xStdDev2}) AS DECIMAL(38,8))) as ZX${xIdx}ZX${xIdx2}")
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
    // Y * X sql
    StringBuilder xySql = new StringBuilder();
    for (int i = 1; i <= xfields.size(); ++i) {
      String indepFieldName = ENQUOTER.enquote(xfields.get(i - 1).getInternalName());
      xySql.append(String.format(", SUM(CAST(%s AS DECIMAL(38,8))*CAST(%s AS DECIMAL(38,8))) as YX%s", depFieldName, indepFieldName, i));
      String xfieldName = xfields.get(i - 1).getName();
      double xmean = stats.getXMean(xfieldName);
      double xstddev = stats.getXstddev(xfieldName);
      // Standardized y-times-x sums go into xsql, not xySql, so all Z columns precede the raw XX
      // and YX columns in the SELECT.
      xsql.append(new StringTemplate(", SUM(CAST(((${yField} - (${yMean}))/${yStdDev}) AS DECIMAL(38,8)) * CAST((${xField} - (${xMean}))/${xStdDev} AS DECIMAL(38,8))) as ZYZX${xIdx}")
          .put("yField", depFieldName)
          .put("yMean", stats.getYmean())
          .put("yStdDev", stats.getYstddev())
          .put("xField", indepFieldName)
          .put("xMean", xmean)
          .put("xStdDev", xstddev)
          .put("xIdx", String.valueOf(i)).build());
    }
    return xsql.toString() + xxSql.toString() + xySql.toString();
  }


  /* Polynomial */
  private static String getPolynomialVariableSQL(HanaField yfield, List<HanaField> xfields, MeanStddevResults stats, Integer order) {
    String depFieldName = ENQUOTER.enquote(yfield.getInternalName());
    String indepFieldName = ENQUOTER.enquote(xfields.get(0).getInternalName());
    String xfieldName = xfields.get(0).getName();
    double xmean = stats.getXMean(xfieldName);
    double xstddev = stats.getXstddev(xfieldName);
    StringBuilder sb = new StringBuilder();
    // Power sums run from x^1 to x^(2*order), because the normal equations for degree k need sums
    // of x up to power 2k. Order 2 gives X1 through X4, with ZX1 through ZX4 for the standardized
    // field.
    for (int i = 1; i <= order * 2; ++i) {
      sb.append(String.format(", SUM(POWER(CAST(%1$s AS DECIMAL(38,8)),%2$s)) as X%2$s", indepFieldName, String.valueOf(i)));
      sb.append(new StringTemplate(", SUM(POWER(CAST((${xField} - ${xMean})/${xStdDev}  AS DECIMAL(38,8)), ${xIdx})) as ZX${xIdx}")
          .put("xField", indepFieldName)
          .put("xMean", xmean)
          .put("xStdDev", xstddev)
          .put("xIdx", String.valueOf(i))
          .build());
    }

    // y-times-power sums run only up to x^order: order 2 gives YX1 and YX2, with ZYZX1 and ZYZX2.
    for (int i = 1; i <= order; ++i) {
      sb.append(String.format(", SUM(CAST(%1$s AS DECIMAL(38, 8))*POWER(CAST(%2$s AS DECIMAL(38, 8)),%3$s)) as YX%3$s", depFieldName, indepFieldName, i));
      sb.append(new StringTemplate(", SUM(CAST(((${yField} - ${yMean})/${yStdDev}) AS DECIMAL(38, 8)) * POWER(CAST(((${xField} - ${xMean})/${xStdDev}) AS DECIMAL(38, 8)),${xIdx}))  as ZYZX${xIdx}")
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
   * Needs the matrix from generateMatrix and the formula strings from getFormulas. The
   * Durbin-Watson query runs first as a separate round trip, then one query returns SSR and SST,
   * plus ZSSR and ZSST when a standardized model exists.
   */
  public static RegressionStats getRegressionStats(HanaSQLRunner sqlRunner, List<HanaField> sourceKeyFields, HanaQuery querySpec,
                                                   List<HanaField> xfields, HanaField yfield, RegressionQueryResults matrix, MeanStddevResults meanstd,
                                                   String formulaSql, String formulaSqlZ, String lagFormulaSql,
                                                   String formulaStr, String formulaStrZ,
                                                   String connectorId,
                                                   CancellationService cancellationService) {
    double ymean = matrix.getYmean();
    double ymeanZ = matrix.getZYmean();
    String zyfieldSql = meanstd.getZyfieldSql();
    Map<String, String> zxfieldsSql = meanstd.getZxfieldsSql();
    int totalCount = matrix.getTotalCount();
    RealMatrix coeffMatrix = matrix.getCoeffMatrix();
    RealMatrix coeffMatrixZ = matrix.getZCoeffMatrix();
    RealMatrix xtxInverse = matrix.getXtxInverse();
    RealMatrix xtxInverseZ = matrix.getZXtxInverse();
    Double durbinWatson = getDurbinWatson(sqlRunner, sourceKeyFields, querySpec, formulaSql, lagFormulaSql, xfields, yfield, cancellationService);

    // A null standardized coefficient matrix turns off the Z columns, so formulaSqlZ and
    // zxfieldsSql are not read in that case.
    String sql = getNecessaryCalculationsSQL(querySpec, formulaSql, formulaSqlZ, xfields, yfield, ymean, ymeanZ, zyfieldSql, zxfieldsSql, coeffMatrixZ == null);
    return sqlRunner.query(sql, rs -> {
      if (rs.next()) {
        final List<String> xnames = xfields.stream().map(AbstractField::getName).collect(Collectors.toList());
        return StatsUtils.createRegressionStats(rs, totalCount, xfields.size(),
            coeffMatrix, coeffMatrixZ, xtxInverse, xtxInverseZ,
            durbinWatson, formulaStr, formulaStrZ, connectorId, xnames);
      } else {
        throw new IllegalStateException();
      }
    }, cancellationService);
  }

  /**
   * SSR sums squared gaps between fitted values and the mean of y; SST sums squared gaps between
   * actual y and that mean. The formula SQL is spliced in with String.format before the template
   * is built. Its ${x}, ${x2} and similar placeholders therefore become part of the template and
   * are filled in the same build as ${y} and ${source}.
   */
  static String getNecessaryCalculationsSQL(HanaQuery querySpec, String formulaSql, String formulaSqlZ,
                                            List<HanaField> xfields, HanaField yfield,
                                            double ymean, double ymeanZ, String zyfieldSql, Map<String, String> zxfieldsSql,
                                            boolean standardizedIsNull) {
    final StringBuilder sb = new StringBuilder("SELECT ")
        .append(String.format("CAST(SUM(POWER(%s - (CAST(${yMean} AS DECIMAL(38, 8))),2))  AS DECIMAL(38, 8)) as SSR, ", formulaSql))
        .append("CAST(SUM(POWER(CAST(${y} AS DECIMAL(38,8)) - (CAST(${yMean} AS DECIMAL(38, 8))),2)) AS DECIMAL(38,8)) as SST ");
    if (!standardizedIsNull) {
      sb.append(String.format(", CAST(SUM(POWER(%s - (CAST(${yMeanZ} AS DECIMAL(38, 8))),2))  AS DECIMAL(38, 8)) as ZSSR, ", formulaSqlZ))
          .append("CAST(SUM(POWER(CAST(${zy} AS DECIMAL(38,8)) - (CAST(${yMeanZ} AS DECIMAL(38, 8))),2)) AS DECIMAL(38,8)) as ZSST ");
    }
    sb.append("FROM (${source}) d")
        .append(getWhereNotNullClause(yfield, xfields));

    final String sqlTmpl = sb.toString();
    final StringTemplate sqlTemplate = new StringTemplate(sqlTmpl)
        .put("y", ENQUOTER.enquote(yfield.getInternalName()))
        .put("yMean", ymean)
        .put("source", querySpec.getTableSource());

    // zy and yMeanZ are only placed when the ZSSR and ZSST columns were added above.
    if (!standardizedIsNull) {
      sqlTemplate.put("zy", zyfieldSql).put("yMeanZ", ymeanZ);
    }

    // The first field is ${x} and later ones are ${x2}, ${x3} and so on. This matches getFormulas,
    // where coefficient row i uses ${x<i>} for xfields.get(i - 1); the second field is ${x2} in
    // both places.
    sqlTemplate.put("x", ENQUOTER.enquote(xfields.get(0).getInternalName()));
    if (!standardizedIsNull) {
      sqlTemplate.put("zx", zxfieldsSql.get(xfields.get(0).getName()));
    }
    for (int i = 1; i < xfields.size(); ++i) {
      sqlTemplate.put(String.format("x%s", i + 1), ENQUOTER.enquote(xfields.get(i).getInternalName()));
      if (!standardizedIsNull) {
        sqlTemplate.put(String.format("zx%s", i + 1), zxfieldsSql.get(xfields.get(i).getName()));
      }
    }

    return sqlTemplate.build();
  }

  /**
   * Durbin-Watson equals the sum of squared changes between consecutive residuals divided by the
   * sum of squared residuals. Row order comes from the source key fields.
   */
  public static double getDurbinWatson(HanaSQLRunner sqlRunner, List<HanaField> sourceKeyFields, HanaQuery querySpec,
                                       String formulaSql, String lagFormulaSql, List<HanaField> xfields, HanaField yfield,
                                       CancellationService cancellationService) {
    HanaQuery sql = getDurbinWatsonSQL(sourceKeyFields, querySpec, formulaSql, lagFormulaSql, xfields, yfield);
    return getDoubleValFromSql(sqlRunner, sql, cancellationService);
  }

  private static HanaQuery getDurbinWatsonSQL(List<HanaField> sourceKeyFields, HanaQuery querySpec, String formulaSql, String lagFormulaSql,
                                              List<HanaField> xfields, HanaField yfield) {

    // The residual is y minus the fitted formula. The previous row's residual is LAG(y) minus the
    // lag formula, whose terms apply LAG to each x. On the first row LAG yields NULL, so that
    // row's tops value is NULL and SUM skips it, while bottom still counts it.
    final String sqlTmpl = new StringBuilder("SELECT SUM(CAST(t.tops AS DECIMAL(38,8)))/SUM(CAST(t.bottom AS DECIMAL(38,8))) ")
        .append("FROM ( ")
        .append("SELECT ")
        .append(String.format("power((CAST(${y} AS DECIMAL(38,8)) - (%s)) - (LAG(CAST(${y} AS DECIMAL(38,8))) OVER (ORDER BY ${lagOrderBy}) - (%s)),2) AS tops, ", formulaSql, lagFormulaSql))
        .append(String.format("power((CAST(${y} AS DECIMAL(38,8)) - (%s)),2) AS bottom ", formulaSql))
        .append("FROM (${source}) d ").append(getWhereNotNullClause(yfield, xfields))
        .append(") t ").toString();

    // The ordering joined here fills ${lagOrderBy} both in this template and inside the lag
    // formula from getFormulas, so every LAG shares one window order.
    String lagOrderBy = sourceKeyFields.stream().map(field -> ENQUOTER.enquote(field.getInternalName())).collect(Collectors.joining(", "));

    final StringTemplate sqlTemplate = new StringTemplate(sqlTmpl)
        .put("y", ENQUOTER.enquote(yfield.getInternalName()))
        .put("lagOrderBy", lagOrderBy)
        .put("source", querySpec.getTableSource());

    // Field placeholders are filled the same way as in getNecessaryCalculationsSQL, because both
    // receive formulas built by getFormulas.
    sqlTemplate.put("x", ENQUOTER.enquote(xfields.get(0).getInternalName()));
    for (int i = 1; i < xfields.size(); ++i) {
      sqlTemplate.put(String.format("x%s", i + 1), ENQUOTER.enquote(xfields.get(i).getInternalName()));
    }

    return HanaQuery.newInstance(sqlTemplate.build(), querySpec);
  }

  /**
   * Reads the first column of the first row. By JDBC rules getDouble returns 0 for an SQL NULL.
   */
  private static double getDoubleValFromSql(HanaSQLRunner sqlRunner, HanaQuery sql, CancellationService cancellationService) {
    return sqlRunner.runQuery(sql, rs -> {
      if (rs.next()) {
        return rs.getDouble(1);
      } else {
        throw new IllegalStateException();
      }
    }, cancellationService);
  }

  /**
   * Builds three renderings of the fitted model from the coefficient column. Row 0 holds the
   * intercept and row i the coefficient for xfields.get(i - 1). The first is a readable string
   * using display names. The second is SQL with ${x}-style placeholders. The third is the same SQL
   * with each x wrapped in LAG for the Durbin-Watson query.
   */
  public static StatsUtils.Formulas getFormulas(RegressionQueryResults results, List<HanaField> xfields) {
    RealMatrix coeffMatrix = results.getCoeffMatrix();
    StringBuilder formulaStr = new StringBuilder();
    StringBuilder formulaSql = new StringBuilder();
    StringBuilder lagFormulaSql = new StringBuilder();
    String zeroCoeffVal = StatsUtils.getFirstValueFromMatrix(0, coeffMatrix);
    formulaStr.append(String.format("%s", zeroCoeffVal));
    formulaSql.append(String.format("(%s)", zeroCoeffVal));
    lagFormulaSql.append(String.format("%s", zeroCoeffVal));
    // Terms are joined with no operator added here, so the text between terms comes from the
    // strings StatsUtils returns.
    String coeffVal = StatsUtils.getSubsequentValueFromMatrix(1, coeffMatrix);
    String xname = xfields.get(0).getName();
    formulaStr.append(String.format("%s*%s", coeffVal, xname));
    formulaSql.append(String.format("%s*(CAST(${x} AS DECIMAL(38,8)))", coeffVal));
    lagFormulaSql.append(String.format("%s*LAG(CAST(${x} AS DECIMAL(38,8))) OVER (ORDER BY ${lagOrderBy})", coeffVal));
    // Starts at row 2 because rows 0 and 1 were written above, row 1 with the bare ${x}
    // placeholder.
    for (int i = 2; i < coeffMatrix.getRowDimension(); ++i) {
      coeffVal = StatsUtils.getSubsequentValueFromMatrix(i, coeffMatrix);
      xname = xfields.get(i - 1).getName();
      formulaStr.append(String.format("%s*%s", coeffVal, xname));
      formulaSql.append(String.format("%s*(CAST(${x%s} AS DECIMAL(38,8)))", coeffVal, i));
      lagFormulaSql.append(String.format("%s*LAG(CAST(${x%s} AS DECIMAL(38,8))) OVER (ORDER BY ${lagOrderBy})", coeffVal, i));
    }

    RealMatrix coeffMatrixZ = results.getZCoeffMatrix();
    // With no standardized coefficients, both Z parts of the result are null. getRegressionStats
    // then skips the standardized SSR and SST.
    if (coeffMatrixZ != null) {
      StringBuilder formulaStrZ = new StringBuilder();
      StringBuilder formulaSqlZ = new StringBuilder();
      String zeroCoeffValZ = StatsUtils.getFirstValueFromMatrix(0, coeffMatrixZ);
      boolean noInterceptZ = true;
      // The intercept is left out when its absolute value is exactly zero. Math.abs turns -0.0
      // into 0.0, so a negative zero is dropped as well.
      if (Double.compare(Math.abs(Double.parseDouble(zeroCoeffValZ)), 0.0) != 0) {
        noInterceptZ = false;
        formulaStrZ.append(String.format("%s", zeroCoeffValZ));
        formulaSqlZ.append(String.format("(%s)", zeroCoeffValZ));
      }
      String coeffValZ = StatsUtils.getSubsequentValueFromMatrix(1, coeffMatrixZ);
      xname = xfields.get(0).getName();
      // Only the readable string passes noInterceptZ to StatsUtils; the SQL term on the next line
      // uses the plain coefficient text.
      formulaStrZ.append(String.format("%s*Z(%s)", StatsUtils.getSubsequentValueFromMatrix(1, coeffMatrixZ, noInterceptZ), xname));
      formulaSqlZ.append(String.format("%s*(CAST(${zx} AS DECIMAL(38,8)))", coeffValZ));
      // Standardized terms use the ${zx} and ${zx<i>} placeholders, which
      // getNecessaryCalculationsSQL fills from the z-score fragments keyed by display name.
      for (int i = 2; i < coeffMatrixZ.getRowDimension(); ++i) {
        coeffValZ = StatsUtils.getSubsequentValueFromMatrix(i, coeffMatrixZ);
        xname = xfields.get(i - 1).getName();
        formulaStrZ.append(String.format("%s*Z(%s)", coeffValZ, xname));
        formulaSqlZ.append(String.format("%s*(CAST(${zx%s} AS DECIMAL(38,8)))", coeffValZ, i));
      }
      return new StatsUtils.Formulas(formulaStr.toString(), formulaSql.toString(), lagFormulaSql.toString(), formulaStrZ.toString(), formulaSqlZ.toString());
    }
    return new StatsUtils.Formulas(formulaStr.toString(), formulaSql.toString(), lagFormulaSql.toString(), null, null);
  }
}
