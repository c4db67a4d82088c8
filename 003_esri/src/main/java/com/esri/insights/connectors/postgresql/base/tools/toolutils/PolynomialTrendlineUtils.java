/*
 * Builds a PostgreSQL query that returns non-null x/y pairs with a total row count, turns each
 * result row into the powers of x for a polynomial fit, and builds a one-row query that returns a
 * formula text and a variance. The column aliases are shared: generateSeriesQuery writes them and
 * PolynomialQueryResultTransformer reads them by name. The transformer sizes a SeriesResultHolder
 * from the count on the first row, then fills it row by row.
 */
package com.esri.insights.connectors.postgresql.base.tools.toolutils;

import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.connectors.postgresql.base.PGUtils;
import com.esri.insights.connectors.postgresql.base.dataset.PostgresField;
import com.esri.insights.jdbc.SQLRunner;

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


  public static String generateSeriesQuery(String from, PostgresField fieldX, PostgresField fieldY) {
    // count(*) OVER() repeats the total row count on every row, counted after the WHERE filter, so
    // the holder can be sized exactly from the first row read.
    StringTemplate sql = new StringTemplate(
        "SELECT t.${xfield} as ${xalias},t.${yfield} as ${yalias},count(*) OVER() as ${countalias} FROM (${from}) t WHERE t.${xfield} IS NOT NULL AND t.${yfield} IS NOT NULL ");
    sql.put("xfield", PGUtils.escapeIdentifier(fieldX.getInternalName()));
    sql.put("yfield", PGUtils.escapeIdentifier(fieldY.getInternalName()));
    sql.put("countalias", COUNT_ALIAS);
    sql.put("xalias", X_ALIAS);
    sql.put("yalias", Y_ALIAS);
    sql.put("from", from);
    return sql.build();
  }

  public static String generateResultQuery(String formula, String formulaAlias, double variance, String varianceAlias) {
    StringTemplate sql = new StringTemplate("SELECT TEXT '${formula}' as ${formulaAlias},${variance} as ${varianceAlias}");
    sql.put("formula", formula);
    sql.put("formulaAlias", formulaAlias);
    // Finite values use Locale.ROOT so the decimal separator is a dot, with at most 8 fraction
    // digits; for example 0.123456789 becomes 0.12345679. NaN or infinity becomes a quoted literal
    // cast to double precision, such as 'NaN'::double precision.
    sql.put("variance", Double.isFinite(variance)
        ? new DecimalFormat("##.########", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(variance)
        : "'" + variance + "'::double precision");
    sql.put("varianceAlias", varianceAlias);
    return sql.build();
  }

  // Powers of x from x^0 up to x^order.
  static double[] xvectorPolynomial(double x, int order) {
    // Each entry is the previous one times x; for example x=2, order=2 gives [1, 2, 4], and order
    // 0 gives [1].
    double[] poly = new double[order+1];
    double xi = 1.0;
    for (int i = 0; i <= order; i++) {
      poly[i] = xi;
      xi = xi * x;
    }
    return poly;
  }

  public static class SeriesResultHolder {
    private final double[][] xvalues;
    private final double[] yvalues;
    /**
     * Next free slot and the number of rows added so far; slots past it stay null or zero in the
     * returned arrays.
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

    public double[][] getXvalues() {
      return xvalues;
    }

    public double[] getYvalues() {
      return yvalues;
    }
  }

  public static class PolynomialQueryResultTransformer implements
      SQLRunner.ResultSetTransformer<SeriesResultHolder> {
    /**
     * Highest power of x, so each x vector holds order+1 entries.
     */
    private final int order;

    public PolynomialQueryResultTransformer(int order) {
      this.order = order;
    }

    @Override
    public SeriesResultHolder get(ResultSet resultSet) throws SQLException {
      // The first row is read before the loop to get the shared count. No rows gives an empty
      // holder.
      if (!resultSet.next()) {
        return new SeriesResultHolder(0);
      }
      // Every row carries the same count, so reading it once from the first row sizes the holder
      // for all rows.
      int count = resultSet.getInt(COUNT_ALIAS);
      SeriesResultHolder resultHolder = new SeriesResultHolder(count);
      resultHolder.addValues(xvectorPolynomial(resultSet.getDouble(X_ALIAS), order),
          resultSet.getDouble(Y_ALIAS));
      while (resultSet.next()) {
        resultHolder.addValues(xvectorPolynomial(resultSet.getDouble(X_ALIAS), order),
            resultSet.getDouble(Y_ALIAS));
      }
      return resultHolder;
    }
  }
}
