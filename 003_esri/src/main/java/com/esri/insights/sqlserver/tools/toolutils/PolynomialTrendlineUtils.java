/*
 * Builds the SQL Server queries for a polynomial trendline and turns the series query's rows into
 * arrays for fitting. generateSeriesQuery wraps a source query so that each row with non-null x
 * and y also carries the total row count. PolynomialQueryResultTransformer reads that count from
 * the first row to size a SeriesResultHolder, then stores one powers-of-x vector and one y value
 * per row. generateResultQuery returns a one-row SELECT of a formula string and a variance number.
 */
package com.esri.insights.sqlserver.tools.toolutils;

import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.sqlserver.SqlServer;
import com.esri.insights.sqlserver.dataset.QuerySpecification;
import com.esri.insights.sqlserver.dataset.SqlServerField;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class PolynomialTrendlineUtils {

  public static final String COUNT_ALIAS = "count";
  public static final String X_ALIAS = "x";
  public static final String Y_ALIAS = "y";

  private PolynomialTrendlineUtils() {
  }

  public static QuerySpecification generateSeriesQuery(QuerySpecification from, SqlServerField fieldX, SqlServerField fieldY) {
    // the total row count is returned with every row so the result holder can be sized up front
    StringTemplate sql = new StringTemplate("SELECT t.${xfield} as ${xalias}," +
            "t.${yfield} as ${yalias}," +
            "count(*) OVER() as ${countalias} " +
            "FROM (${from}) t " +
            "WHERE t.${xfield} IS NOT NULL AND t.${yfield} IS NOT NULL ");
    sql.put("xfield", SqlServer.quoted(fieldX.getInternalName()));
    sql.put("yfield", SqlServer.quoted(fieldY.getInternalName()));
    sql.put("countalias", COUNT_ALIAS);
    sql.put("xalias", X_ALIAS);
    sql.put("yalias", Y_ALIAS);
    sql.put("from", from.getTableSource());
    return QuerySpecification.newInstance(sql.build(), from);
  }

  public static String generateResultQuery(String formula, String formulaAlias, double variance, String varianceAlias) {
    StringTemplate sql = new StringTemplate("SELECT '${formula}' as ${formulaAlias}," +
            "${variance} as ${varianceAlias}");
    sql.put("formula", formula);
    sql.put("formulaAlias", formulaAlias);
    // Locale.ROOT keeps the decimal separator a period whatever the default locale is. The pattern
    // allows at most eight fraction digits, so 0.123456789 is written as 0.12345679.
    sql.put("variance", new DecimalFormat("##.########", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(variance));
    sql.put("varianceAlias", varianceAlias);
    return sql.build();
  }

  /*
    |  1   xi xi^2 . . .  xi^n  |
   */
  static double[] xvectorPolynomial(double x, int order) {
    // Entries are x^0 through x^order, built by repeated multiplication. For example, x=2 and
    // order=3 gives [1, 2, 4, 8].
    double[] poly = new double[order + 1];
    double xi = 1;
    for (int i = 0; i <= order; i++) {
      poly[i] = xi;
      xi *= x;
    }
    return poly;
  }

  public static class PolynomialQueryResultTransformer implements SQLRunner.ResultSetTransformer<SeriesResultHolder> {

    private final int order;

    public PolynomialQueryResultTransformer(int order) {
      this.order = order;
    }

    @Override
    public SeriesResultHolder get(ResultSet resultSet) throws SQLException {
      if (!resultSet.next()) {
        // An empty result yields a holder with zero-length arrays.
        return new SeriesResultHolder(0);
      }
      // The count must be read after the first next(), so the first row is handled before the
      // loop. The OVER() count equals the number of returned rows, so the holder's arrays fit
      // exactly.
      int count = resultSet.getInt(PolynomialTrendlineUtils.COUNT_ALIAS);
      SeriesResultHolder resultHolder = new SeriesResultHolder(count);
      resultHolder.addValues(xvectorPolynomial(resultSet.getDouble(PolynomialTrendlineUtils.X_ALIAS), order),
              resultSet.getDouble(PolynomialTrendlineUtils.Y_ALIAS));
      while (resultSet.next()) {
        resultHolder.addValues(xvectorPolynomial(resultSet.getDouble(PolynomialTrendlineUtils.X_ALIAS), order),
                resultSet.getDouble(PolynomialTrendlineUtils.Y_ALIAS));
      }
      return resultHolder;
    }
  }

  public static class SeriesResultHolder {
    private final double[][] xvalues;
    private final double[] yvalues;
    /**
     * Holds the next free slot, which addValues advances. A call past the size given to the
     * constructor throws ArrayIndexOutOfBoundsException.
     */
    int index;

    public SeriesResultHolder(int size) {
      this.xvalues = new double[size][];
      this.yvalues = new double[size];
    }

    void addValues(double[] x, double y) {
      xvalues[index] = x;
      yvalues[index] = y;
      index++;
    }

    /**
     * Returns the holder's own arrays, so changes made by callers show up in the holder.
     */
    public double[][] getXvalues() {
      return xvalues;
    }

    public double[] getYvalues() {
      return yvalues;
    }
  }
}
