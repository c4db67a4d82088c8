/*
 * Builds the HANA SQL around a polynomial trendline and turns the fetched points into power
 * vectors. generateSeriesQuery selects the non-null x/y pairs of a source query under fixed
 * aliases and adds a total row count to every row. PolynomialQueryResultTransformer reads that
 * result, sizes a SeriesResultHolder from the count and stores each x as its powers up to the
 * given order. generateResultQuery wraps a formula string and a variance into a one-row SELECT
 * from DUMMY.
 */
package com.esri.insights.saphana.tools.toolutils;

import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.saphana.HanaUtils;
import com.esri.insights.saphana.dataset.HanaField;
import com.esri.insights.saphana.dataset.HanaQuery;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class PolynomialTrendlineUtils {

  private static final String COUNT_ALIAS = "count";
  private static final String X_ALIAS = "x";
  private static final String Y_ALIAS = "y";

  private PolynomialTrendlineUtils() {

  }

  public static HanaQuery generateSeriesQuery(HanaQuery from, HanaField fieldX, HanaField fieldY) {
    // count(*) OVER() repeats the total number of filtered rows on every row, so the transformer
    // can size its arrays from the first row alone.
    StringTemplate sql = new StringTemplate(
        "SELECT t.${xfield} as ${xalias},"
            + "t.${yfield} as ${yalias},"
            + "count(*) OVER() as ${countalias} FROM (${from}) t WHERE t.${xfield} IS NOT NULL AND t.${yfield} "
            + "IS NOT NULL ");
    sql.put("xfield", HanaUtils.escapeIdentifier(fieldX.getInternalName()));
    sql.put("yfield", HanaUtils.escapeIdentifier(fieldY.getInternalName()));
    sql.put("countalias", COUNT_ALIAS);

    sql.put("xalias", X_ALIAS);
    sql.put("yalias", Y_ALIAS);
    sql.put("from", from.getTableSource());
    return HanaQuery.newInstance(sql.build(), from);
  }

  public static String generateResultQuery(String formula, String formulaAlias, double variance,
      String varianceAlias) {
    StringTemplate sql = new StringTemplate("SELECT '${formula}' as ${formulaAlias},${variance} as ${varianceAlias}"
        + " FROM DUMMY");
    sql.put("formula", formula);
    sql.put("formulaAlias", formulaAlias);
    // NaN and infinite variances become SQL NULL. Locale.ROOT keeps '.' as the decimal separator,
    // and at most eight decimals are kept, so 0.123456789 is written as 0.12345679.
    sql.put("variance", Double.isFinite(variance)
        ? new DecimalFormat("##.########", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(variance) : "NULL");
    sql.put("varianceAlias", varianceAlias);
    return sql.build();
  }

  public static class SeriesResultHolder {

    private final double[][] xvalues;
    private final double[] yvalues;

    /**
     * Next slot to fill; adding past the constructor size throws ArrayIndexOutOfBoundsException.
     */
    int index;

    public SeriesResultHolder(int size) {
      this.xvalues = new double[size][];
      this.yvalues = new double[size];
    }

    void addValues(double[] x, double y) {
      this.xvalues[index] = x;
      this.yvalues[index] = y;
      index++;
    }

    public double[][] getXvalues() {
      return xvalues;
    }

    public double[] getYvalues() {
      return yvalues;
    }
  }

  public static class PolynomialQueryResultTransformer implements SQLRunner.ResultSetTransformer<SeriesResultHolder> {

    private final int order;

    public PolynomialQueryResultTransformer(int order) {
      this.order = order;
    }

    @Override
    public SeriesResultHolder get(ResultSet resultSet) throws SQLException {
      // The first row supplies the total count used to size the holder. No rows gives an empty
      // holder.
      if (!resultSet.next()) {
        return new SeriesResultHolder(0);
      }
      // Only the first row's count is read, so the holder holds exactly as many points as the
      // query counted.
      int count = resultSet.getInt(COUNT_ALIAS);
      SeriesResultHolder resultHolder = new SeriesResultHolder(count);
      resultHolder
          .addValues(xvectorPolynomial(resultSet.getDouble(X_ALIAS), order), resultSet.getDouble(Y_ALIAS));
      while (resultSet.next()) {
        resultHolder
            .addValues(xvectorPolynomial(resultSet.getDouble(X_ALIAS), order), resultSet.getDouble(Y_ALIAS));
      }
      return resultHolder;
    }

    /**
     * Returns x^0 through x^order. For example, x=2 with order 3 gives [1, 2, 4, 8], and order 0
     * gives [1].
     */
    private static double[] xvectorPolynomial(double x, int order) {
      double[] poly = new double[order + 1];
      double xi = 1.0;
      for (int i = 0; i <= order; i++) {
        poly[i] = xi;
        xi *= x;
      }
      return poly;
    }
  }
}
