/*
 * Builds Oracle SQL for fitting a polynomial trendline and turns the query rows into regression
 * input. generateSeriesQuery wraps a source query so it returns the non-null x,y pairs along with
 * a window count of those rows. PolynomialQueryResultTransformer reads that result: it sizes a
 * SeriesResultHolder from the count on the first row and expands each x into its powers up to the
 * given order. generateResultQuery renders a formula string and a variance as a one-row SELECT
 * from DUAL.
 */
package com.esri.insights.oracle.tools.toolutils;

import com.esri.insights.api.utils.StringTemplate;
import com.esri.insights.jdbc.SQLRunner;
import com.esri.insights.oracle.dataset.OracleField;
import com.esri.insights.oracle.dataset.QuerySpecification;
import com.esri.insights.oracle.utils.OracleUtils;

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

    public static QuerySpecification generateSeriesQuery(QuerySpecification from, OracleField fieldX, OracleField fieldY) {
        // count(*) OVER() repeats the number of filtered rows on every row, so the reader can size
        // its arrays from the first row alone.
        StringTemplate sql = new StringTemplate("SELECT t.${xfield} as ${xalias},t.${yfield} as ${yalias},count(*) OVER() as ${countalias} FROM (${from}) t WHERE t.${xfield} IS NOT NULL AND t.${yfield} IS NOT NULL ");
        sql.put("xfield", OracleUtils.quoted(fieldX.getInternalName()));
        sql.put("yfield", OracleUtils.quoted(fieldY.getInternalName()));
        sql.put("countalias", COUNT_ALIAS);
        sql.put("xalias", X_ALIAS);
        sql.put("yalias", Y_ALIAS);
        sql.put("from", from.getTableSource());
        return QuerySpecification.newInstance(sql.build(), from);
    }

    public static String generateResultQuery(String formula, String formulaAlias, double variance, String varianceAlias) {
        StringTemplate sql = new StringTemplate("SELECT '${formula}' as ${formulaAlias},${variance} as ${varianceAlias} FROM DUAL");
        sql.put("formula", formula);
        sql.put("formulaAlias", formulaAlias);
        // Locale.ROOT keeps the decimal separator a period, so the number stays valid SQL; the
        // pattern keeps at most eight fractional digits, e.g. 3.141592653 becomes 3.14159265.
        sql.put("variance", new DecimalFormat("##.########", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(variance));
        sql.put("varianceAlias", varianceAlias);
        return sql.build();
    }

    /**
     * The function creates a row vector (1,x,x^2,...x^order)
     *
     * @param x     the base for the powers sequence
     * @param order the highest power in the sequence
     * @return array {1,x,x^2,...x^order}
     */
    static double[] xvectorPolynomial(double x, int order) {
        // With order 2 and x = 3 the loop yields {1, 3, 9}; xi is multiplied only after it is
        // stored, so index 0 holds 1.
        double[] poly = new double[order + 1];
        double xi = 1;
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
         * Next free slot; addValues writes there and advances, so more calls than the constructor
         * size throw ArrayIndexOutOfBoundsException.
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
            // A result with no rows gives a holder with zero-length arrays.
            if (!resultSet.next()) {
                return new SeriesResultHolder(0);
            }
            // next() has already moved onto the first row, so its values are stored before the
            // loop reads the rest.
            int count = resultSet.getInt(COUNT_ALIAS);
            SeriesResultHolder resultHolder = new SeriesResultHolder(count);
            resultHolder.addValues(
                    xvectorPolynomial(resultSet.getDouble(X_ALIAS), order),
                    resultSet.getDouble(Y_ALIAS));
            while (resultSet.next()) {
                resultHolder.addValues(
                        xvectorPolynomial(resultSet.getDouble(X_ALIAS), order),
                        resultSet.getDouble(Y_ALIAS));
            }
            return resultHolder;
        }
    }
}
