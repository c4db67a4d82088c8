/*
 * Builds the SQL for a polynomial trendline and turns the query result into regression inputs.
 * generateSeriesQuery selects the non-null x/y pairs from a caller-given subquery and adds a
 * window count of those rows. PolynomialQueryResultTransformer reads that result, sizes its holder
 * from the count on the first row and expands each x into the powers x^0 through x^order.
 * generateResultQuery then fills a template with the caller's formula and variance. Identifiers
 * pass through the caller-supplied escape function, while the from clause and the formula text are
 * inserted unchanged.
 */
package com.esri.insights.regression;

import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.jdbc.SQLRunner;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.function.UnaryOperator;

public final class PolynomialTrendlineUtils {
  private static final String COUNT_ALIAS = "count";
  private static final String X_ALIAS = "x";
  private static final String Y_ALIAS = "y";

  /**
   * The formula is placed inside single quotes, so the result row returns it as a string literal.
   */
  private String resultSQL = "SELECT '${formula}' as ${formulaAlias},${variance} as ${varianceAlias}";

  private UnaryOperator<String> escapeFunction;

  public PolynomialTrendlineUtils(UnaryOperator<String> escapeFunction) {
    this.escapeFunction = escapeFunction;
  }

  /**
   * Values are put only for the formula, formulaAlias, variance and varianceAlias placeholders, so
   * a replacement template draws on those names.
   */
  public PolynomialTrendlineUtils(UnaryOperator<String> escapeFunction, String resultSQL) {
    this.escapeFunction = escapeFunction;
    this.resultSQL = resultSQL;
  }

  public String generateSeriesQuery(String from, InternalField fieldX, InternalField fieldY) {

    // count(*) OVER() repeats the total number of filtered rows on every row, which lets the
    // transformer size its arrays from the first row alone.
    StringTemplate sql = new StringTemplate("SELECT " +
        "t.${xfield} as ${xalias}," +
        "t.${yfield} as ${yalias}," +
        "count(*) OVER() as ${countalias} FROM (${from})" +
        " t WHERE " +
        "t.${xfield} IS NOT NULL AND t.${yfield} IS NOT NULL ");
    sql.put("xfield", escapeFunction.apply(fieldX.getInternalName()));
    sql.put("yfield", escapeFunction.apply(fieldY.getInternalName()));
    sql.put("countalias", escapeFunction.apply(COUNT_ALIAS));
    sql.put("xalias", escapeFunction.apply(X_ALIAS));
    sql.put("yalias", escapeFunction.apply(Y_ALIAS));
    sql.put("from", from);

    return sql.build();
  }

  public String generateResultQuery(String formula, String formulaAlias, double variance, String varianceAlias) {
    StringTemplate sql = new StringTemplate(resultSQL);
    sql.put("formula", formula);
    sql.put("formulaAlias", escapeFunction.apply(formulaAlias));
    // Locale.US keeps '.' as the decimal point whatever the JVM locale is, and the pattern keeps
    // at most eight fraction digits with no grouping; for example, 1.123456789 becomes 1.12345679.
    sql.put("variance", new DecimalFormat("##.########", new DecimalFormatSymbols(Locale.US)).format(variance));
    sql.put("varianceAlias", escapeFunction.apply(varianceAlias));
    return sql.build();
  }


  /**
   * |-                     -|
   * |  1, xi , xi2, ... xin |
   * |-                     -|
   *
   * @param x     independent variable value
   * @param order polynomial order
   */
  public static double[] xvectorPolynomial(double x, int order) {
    // Returns order+1 powers of x, starting from x^0 = 1; for example, x=2 with order=3 gives [1,
    // 2, 4, 8], and order 0 gives just [1].
    double[] poly = new double[order + 1];
    // The counter i is a double and is cast back to an int for indexing, while xi is multiplied by
    // x after each slot is filled.
    for (double xi = 1, i = 0; i <= order; xi *= x, i++) {
      poly[(int) i] = xi;
    }
    return poly;
  }


  /**
   * Data structure to hold multi-dimensional polynomial series
   */
  public static class SeriesResultHolder {
    private final double[][] xvalues;
    private final double[] yvalues;

    /**
     * addValues writes at this slot and then increments it, so adding more rows than the
     * constructor's size throws ArrayIndexOutOfBoundsException.
     */
    int index;

    public SeriesResultHolder(int size) {
      xvalues = new double[size][];
      yvalues = new double[size];
    }

    void addValues(double[] x, double y) {
      xvalues[index] = x;
      yvalues[index] = y;
      index++;
    }

    /**
     * Returns the internal arrays themselves. If fewer rows were added than the size allows, the
     * unused x entries stay null and the unused y entries stay 0.
     */
    public double[][] getXvalues() {
      return xvalues;
    }

    public double[] getYvalues() {
      return yvalues;
    }
  }

  /**
   * Series result transformer for polynomial regression
   */
  public static class PolynomialQueryResultTransformer implements SQLRunner.ResultSetTransformer<SeriesResultHolder> {
    /**
     * Highest power produced for each x, so every row becomes a vector of order+1 values.
     */
    private final int order;

    public PolynomialQueryResultTransformer(int order) {
      this.order = order;
    }

    @Override
    public SeriesResultHolder get(ResultSet resultSet) throws SQLException {
      // the first row carries the total row count, used to size the holder
      if (!resultSet.next()) {
        // An empty result yields a zero-size holder, so no count is read from a row that does not
        // exist.
        return new SeriesResultHolder(0);
      }
      int count = resultSet.getInt(COUNT_ALIAS);
      SeriesResultHolder resultHolder = new SeriesResultHolder(count);
      // The emptiness check above already moved onto the first row, so that row has to be added
      // here before the loop advances the cursor.
      resultHolder.addValues(xvectorPolynomial(resultSet.getDouble(X_ALIAS), order), resultSet.getDouble(Y_ALIAS));
      while (resultSet.next()) {
        resultHolder.addValues(xvectorPolynomial(resultSet.getDouble(X_ALIAS), order), resultSet.getDouble(Y_ALIAS));
      }
      return resultHolder;
    }
  }
}
