/*
 * Turns aggregate SQL results into least-squares regression statistics. getMeanStddevQueryResults
 * reads the means and standard deviations of each field. generateMatrix reads sums of products,
 * builds the normal equations, inverts X^T X by LU decomposition and solves for the coefficients,
 * once for the raw columns and once for the Z-prefixed columns. createRegressionStats then reads
 * SSR and SST and derives R², F, p-values and a t test with confidence intervals for each
 * coefficient. Each query helper reads only the first row and throws IllegalStateException when
 * there is none.
 */
package com.esri.insights.regression;

import com.esri.insights.api.analysis.regression.LocalTestStats;
import com.esri.insights.api.analysis.regression.RegressionStats;
import com.esri.insights.jdbc.SQLRunner;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.distribution.RealDistribution;
import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Statistics utility methods
 */
@SuppressWarnings("WeakerAccess")
public final class StatsUtils {

    /**
     * Each level is paired with the PR quantile below it by PR = 1 - (1 - level) / 2, so the
     * interval leaves half the excess in each tail; for example, 0.95 gives 1 - 0.05 / 2 = 0.975.
     */
    private static final double LEVEL_90 = 0.90;
    private static final double LEVEL_95 = 0.95;
    private static final double LEVEL_99 = 0.99;
    private static final double PR_90 = 0.95;
    private static final double PR_95 = 0.975;
    private static final double PR_99 = 0.995;

    private StatsUtils() {
    }

    /**
     * Takes the square root of each diagonal entry of a covariance matrix to get the standard
     * errors of the first size coefficients, with the intercept at index 0. size must be at least
     * 1, and a negative diagonal entry yields NaN.
     */
    public static double[] getDiagStdErrors(RealMatrix matrix, int size) {
        double[] xse = new double[size];
        xse[0] = Math.sqrt(matrix.getEntry(0, 0));
        for (int i = 1; i < size; i++) {
            xse[i] = Math.sqrt(matrix.getEntry(i, i));
        }
        return xse;
    }

    /**
     * Copies the first size rows of column 0; index 0 is the intercept and index i belongs to
     * predictor i.
     */
    public static double[] getCoefficients(RealMatrix coeffMatrix, int size) {
        double[] coefficients = new double[size];
        coefficients[0] = coeffMatrix.getEntry(0, 0); //intercept
        for (int i = 1; i < size; i++) {
            coefficients[i] = coeffMatrix.getEntry(i, 0);
        }
        return coefficients;
    }

    /**
     * Computes 1 - (1 - R²)(n - 1)/(n - k - 1); for example, r2 = 0.8, n = 21 and k = 2 give 1 -
     * 0.2·20/18 ≈ 0.778. When n = k + 1 the denominator is zero and the result is infinite or NaN.
     */
    public static double getR2Adj(double r2, int totalCt, int xsize) {
        return 1 - (1 - r2) * (totalCt - 1) / (totalCt - xsize - 1);
    }

    /**
     * Computes (R²/k) / ((1 - R²)/(n - k - 1)); for example, r2 = 0.8, n = 21 and k = 2 give 0.4 /
     * (0.2/18) = 36. When r2 = 1 the result is infinite.
     */
    public static double getFvalue(double r2, int totalCt, int xsize) {
        int dfn = xsize;
        int dfd = totalCt - xsize - 1;
        return (r2 / dfn) / ((1 - r2) / dfd);
    }

    /**
     * The parameters come denominator first, but FDistribution takes the numerator degrees of
     * freedom first. The result is the upper-tail probability of the F statistic, and
     * FDistribution rejects degrees of freedom that are not positive.
     */
    public static double getPvalue(double fvalue, int denominatorDoF, int numeratorDoF) {
        FDistribution fdist = new FDistribution(numeratorDoF, denominatorDoF);
        return 1 - fdist.cumulativeProbability(fvalue);
    }

    /**
     * Returns column 1 of the first row; under JDBC getDouble a SQL NULL reads as 0.0.
     */
    public static double getDoubleValFromSql(SQLRunner sqlRunner, String sql) {
        return sqlRunner.query(sql, rs -> {
            if (rs.next()) {
                return rs.getDouble(1);
            }
            throw new IllegalStateException();
        });
    }

    /**
     * Each coefficient's standard error is the square root of the matching diagonal entry of
     * mse·(X^T X)^-1, and t = b/se with a two-sided p = 2(1 - CDF(|t|)). For example, mse 4, a
     * diagonal entry of 0.25 and b = 3 give se = 1 and t = 3. The order of xnames must match
     * coefficient rows 1..k.
     */
    private static RegressionStats.LocalTests getLocalTestResults(double mse, List<String> xnames,
                                                                  RealMatrix coeffMatrix, RealMatrix xtxInverse, int n){
        int k = xnames.size();
        double[] coefficients = getCoefficients(coeffMatrix, k + 1);
        RealMatrix seMatrix = xtxInverse.scalarMultiply(mse);
        double[] stdErrors = getDiagStdErrors(seMatrix, k + 1);

        //Local tests
        Double se0 = stdErrors[0];
        double b0 = coefficients[0];
        double t0 = b0 / se0;
        // One distribution with n - k - 1 degrees of freedom serves every test; a value of zero or
        // less makes TDistribution throw.
        TDistribution tdistribution = new TDistribution(n - k - 1);
        double p0 = 2.0 * (1.0 - tdistribution.cumulativeProbability(Math.abs(t0)));

        LocalTestStats intercept = new LocalTestStats(null, b0, se0, t0, p0,
            getConfInterval(tdistribution, b0, se0, LEVEL_90, PR_90),
            getConfInterval(tdistribution, b0, se0, LEVEL_95, PR_95),
            getConfInterval(tdistribution, b0, se0, LEVEL_99, PR_99));
        // Predictor i reads row i + 1 because row 0 holds the intercept.
        LocalTestStats[] predictors = new LocalTestStats[k];
        for (int i = 0; i < k; i++) {
            Double se = stdErrors[i + 1];
            double b = coefficients[i + 1];
            double t = b / se;
            double p = 2.0 * (1.0 - tdistribution.cumulativeProbability(Math.abs(t)));
            predictors[i] = new LocalTestStats(xnames.get(i), b, se, t, p,
                getConfInterval(tdistribution, b, se, LEVEL_90, PR_90),
                getConfInterval(tdistribution, b, se, LEVEL_95, PR_95),
                getConfInterval(tdistribution, b, se, LEVEL_99, PR_99));
        }
        return new RegressionStats.LocalTests(intercept, predictors);
    }

    /**
     * Runs the query once and reads the first row. For the i-th name, counting from 1, it reads
     * columns Xi MEAN and Xi STDDEV; for example, the second name reads X2MEAN and X2STDDEV. The
     * values pass through a map keyed by prefix plus field name and are then split into two maps
     * keyed by field name, so a duplicate name keeps only its last value.
     */
    public static MeanStddevResults getMeanStddevQueryResults(
        final SQLRunner sqlRunner, Object query, List<String> xfieldNames) {


        String sql = sqlRunner.getQueryAsString(query);

        Map<String, Object> rs = sqlRunner.query(sql, resultSet -> {
            if (resultSet.next()) {
                Map<String, Object> res = new HashMap<>();
                res.put("ymean", resultSet.getDouble("YMEAN"));
                res.put("ystddev", resultSet.getDouble("YSTDDEV"));

                for(int i1 = 0; i1 < xfieldNames.size(); i1 ++) {
                    // Column names follow list position, so the query must emit columns in the
                    // same order as xfieldNames.
                    String colName = String.format("X%sMEAN", String.valueOf(i1 + 1));
                    res.put("xmean_" + xfieldNames.get(i1), resultSet.getDouble(colName));
                    colName = String.format("X%sSTDDEV", String.valueOf(i1 + 1));
                    res.put("xstddev_" + xfieldNames.get(i1), resultSet.getDouble(colName));
                }
                return res;
            }
            throw new IllegalStateException();
        });

        double ymean = (double)rs.get("ymean");
        double ystddev = (double)rs.get("ystddev");
        HashMap<String, Double> xmeans = new HashMap<>();
        for(int i = 0; i < xfieldNames.size(); i ++) {
            double xmean = (double)rs.get("xmean_" + xfieldNames.get(i));
            xmeans.put(xfieldNames.get(i), xmean);
        }

        HashMap<String, Double> xstddevs = new HashMap<>();
        for(int i = 0; i < xfieldNames.size(); i ++) {
            double xstddev = (double)rs.get("xstddev_" + xfieldNames.get(i));
            xstddevs.put(xfieldNames.get(i), xstddev);
        }

        return new MeanStddevResults(ymean, ystddev, xmeans, xstddevs);
    }

    /**
     * Returns null when the raw X^T X is singular. When only the Z matrix is singular, it still
     * returns the raw fit with null Z matrices.
     */
    public static RegressionQueryResults generateMatrix(
        SQLRunner sqlRunner, Object finalQuery, int numX, MeanStddevResults stats, Integer order) {

        // A null order or an order of 1 selects the multi-predictor layout of numX + 1 rows;
        // otherwise a single predictor's powers give order + 1 rows. For example, order 3 gives a
        // 4x4 system whatever numX is.
        boolean linear = order == null || order == 1;
        int matrixSize = linear ? numX + 1 : order + 1;

        String sql = sqlRunner.getQueryAsString(finalQuery);

        Map<String, Object> rs = sqlRunner.query(sql, resultSet -> {
            if (resultSet.next()) {
                Map<String, Object> res = new HashMap<>();

                // The count becomes entry [0][0] of the normal matrix, the sum over rows of the
                // intercept column's 1·1.
                int count = resultSet.getInt("TOTALCOUNT");
                double ysum = resultSet.getDouble("YSUM"); //compute sum for non  - Z array
                double zysum = resultSet.getDouble("ZYSUM"); // compute sum for Z-array
                double[][] xmatrix;
                double[][] zxmatrix;
                if (linear) {
                    xmatrix = xmatrixFill(matrixSize, count, resultSet);
                    zxmatrix = zxmatrixFill(matrixSize, count, resultSet);
                } else {
                    xmatrix = xmatrixFillPolynomial(matrixSize, count, resultSet);
                    zxmatrix = zxmatrixFillPolynomial(matrixSize, count, resultSet);
                }

                res.put("totalCount", count);
                res.put("ymean", resultSet.getDouble("YMEAN"));
                res.put("zymean", resultSet.getDouble("ZYMEAN"));
                res.put("x", xmatrix);
                res.put("zx", zxmatrix);
                res.put("y", ymatrixFill(matrixSize, ysum, resultSet));
                res.put("zy", zymatrixFill(matrixSize, zysum, resultSet));
                return res;
            }
            throw new IllegalStateException();
        });

        double ymean = (double)rs.get("ymean");
        double zymean = (double)rs.get("zymean");
        int totalCount = (int)rs.get("totalCount");
        double[][] x = (double[][]) rs.get("x");
        double[][] y = (double[][]) rs.get("y");
        double[][] zx = (double [][]) rs.get("zx");
        double[][] zy = (double[][]) rs.get("zy");

        RealMatrix xtx = MatrixUtils.createRealMatrix(x);
        RealMatrix xtxInverse = null;
        // Singularity is checked before inverting because getInverse on a singular matrix throws.
        DecompositionSolver solver = new LUDecomposition(xtx).getSolver();
        if (solver.isNonSingular()) {
            xtxInverse = solver.getInverse();
            RealMatrix xty = MatrixUtils.createRealMatrix(y);
            // Solves the normal equations as coefficients = (X^T X)^-1 · X^T y.
            RealMatrix coeffMatrix = xtxInverse.multiply(xty);
            //coeffMatrix.getEntry(0, 0) as intercept - see use
            //coeffMatrix.getEntry(1-end) as coefficients - see use

            // compute the Z version
            RealMatrix zxtx = MatrixUtils.createRealMatrix(zx);
            // The Z system is solved only after the raw one succeeded, reusing the solver
            // variable.
            solver = new LUDecomposition(zxtx).getSolver();
            if (solver.isNonSingular()) {
                RealMatrix zxtxInverse = solver.getInverse();
                RealMatrix zxty = MatrixUtils.createRealMatrix(zy);
                RealMatrix zcoeffMatrix = zxtxInverse.multiply(zxty);

                return new RegressionQueryResults(coeffMatrix, xtxInverse, zcoeffMatrix, zxtxInverse,
                    ymean, zymean, totalCount);
            }

            return new RegressionQueryResults(coeffMatrix, xtxInverse, null, null, ymean, zymean, totalCount);
         }
        return null;
    }

    /**
     * Builds the symmetric normal matrix: row and column 0 hold the count and the X{i} sums, and
     * each X{i}X{j} with j <= i is read once and mirrored. For example, size 3 reads X1, X2, X1X1,
     * X2X1 and X2X2, never X1X2.
     */
    private static double[][] xmatrixFill(int matrixSize, double totalCount, ResultSet rs) throws SQLException {

        double[][] x = new double[matrixSize][matrixSize];

        x[0][0] = totalCount;
        for (int i = 1; i < matrixSize; i++) {
            x[0][i] = x[i][0] = rs.getDouble(String.format("X%s",String.valueOf(i)));
        }
        for (int i = 1; i < matrixSize; i++) {
            for (int j = 1; j <= i; j++) {
                x[i][j] = x[j][i] = rs.getDouble(String.format("X%sX%s",
                    String.valueOf(i), String.valueOf(j)));
            }
        }

        return x;
    }

    /**
     * Same layout as xmatrixFill over the ZX{i} and ZX{i}ZX{j} columns, such as ZX2ZX1.
     */
    private static double[][] zxmatrixFill(int matrixSize, double totalCount, ResultSet rs) throws SQLException {

        double[][] x = new double[matrixSize][matrixSize];

        x[0][0] = totalCount;
        for (int i = 1; i < matrixSize; i++) {
            x[0][i] = x[i][0] = rs.getDouble(String.format("ZX%s",String.valueOf(i)));
        }
        for (int i = 1; i < matrixSize; i++) {
            for (int j = 1; j <= i; j++) {
                x[i][j] = x[j][i] = rs.getDouble(String.format("ZX%sZX%s",
                    String.valueOf(i), String.valueOf(j)));
            }
        }

        return x;
    }

    /**
     * Returns coefficient ± t·stdError, where t is the quantile at p. For example, b = 3, se = 1,
     * 20 degrees of freedom and p = 0.975 give t ≈ 2.086 and the interval [0.914, 5.086].
     */
    public static LocalTestStats.ConfInterval getConfInterval(RealDistribution tdist, double coefficient, double stdError,
                                                              double level, double p) {
        double t = tdist.inverseCumulativeProbability(p);
        double upper = coefficient + t * stdError;
        double lower = coefficient - t * stdError;
        return new LocalTestStats.ConfInterval(level, lower, upper);
    }

    /**
     * The polynomial normal matrix is constant along each anti-diagonal, so column X{m} fills
     * every cell with i + j = m for m from 1 to 2·order. For example, with order 2, X1 fills
     * [1][0] and [0][1]; X2 fills [2][0], [1][1] and [0][2]; X3 fills [2][1] and [1][2]; X4 fills
     * [2][2].
     */
    private static double[][] xmatrixFillPolynomial(int matrixSize, double totalCount, ResultSet rs) throws SQLException {

        double[][] x = new double[matrixSize][matrixSize];
        x[0][0] = totalCount;

        int order = matrixSize - 1;

        for (int currOrder = 1; currOrder <= order * 2; currOrder++) {
            double xval = rs.getDouble(String.format("X%s", String.valueOf(currOrder)));

            // Clips the anti-diagonal to the matrix: for m <= order the rows run from m down to 0,
            // and beyond that from order down to m - order.
            int startIdx = currOrder <= order ? currOrder : order;
            int stopIdx = currOrder <= order ? 0 : currOrder - order;
            int j = stopIdx;
            for (int i = startIdx; i >= stopIdx; i--) {
                x[i][j] = xval;
                j++;
            }
        }
        return x;
    }

    /**
     * Same anti-diagonal filling as xmatrixFillPolynomial, using the ZX{m} columns.
     */
    private static double[][] zxmatrixFillPolynomial(int matrixSize, double totalCount, ResultSet rs) throws SQLException {

        double[][] x = new double[matrixSize][matrixSize];
        x[0][0] = totalCount;

        int order = matrixSize - 1;

        for (int currOrder = 1; currOrder <= order * 2; currOrder++) {
            double xval = rs.getDouble(String.format("ZX%s", String.valueOf(currOrder)));

            int startIdx = currOrder <= order ? currOrder : order;
            int stopIdx = currOrder <= order ? 0 : currOrder - order;
            int j = stopIdx;
            for (int i = startIdx; i >= stopIdx; i--) {
                x[i][j] = xval;
                j++;
            }
        }
        return x;
    }


    /**
     * Right-hand side X^T y: row 0 is the y sum, and row i reads column YX{i} for predictor or
     * power i.
     */
    private static double[][] ymatrixFill(int matrixSize, double ysum, ResultSet rs) throws SQLException {
        double[][] y = new double[matrixSize][1];
        y[0][0] = ysum;
        for (int i = 1; i < matrixSize; i++) {
            y[i][0] = rs.getDouble(String.format("YX%s",String.valueOf(i)));
        }
        return y;
    }

    /**
     * Z counterpart of ymatrixFill: row 0 is the Z sum of y, and row i reads column ZYZX{i}.
     */
    private static double[][] zymatrixFill(int matrixSize, double ysum, ResultSet rs) throws SQLException {
        double[][] y = new double[matrixSize][1];
        y[0][0] = ysum;
        for (int i = 1; i < matrixSize; i++) {
            y[i][0] = rs.getDouble(String.format("ZYZX%s",String.valueOf(i)));
        }
        return y;
    }

    /**
     * Keeps the sign as a leading minus; for example, -2.5 gives "-2.5".
     */
    public static String getFirstValueFromMatrix(int index, RealMatrix coef) {
        double v = coef.getEntry(index, 0);
        return formatValue(v);
    }

    public static String getSubsequentValueFromMatrix(int index, RealMatrix coef) {
        return  getSubsequentValueFromMatrix(index, coef, false);
    }

    /**
     * Prefixes " + " or " - " and then prints the magnitude, so the term can be appended to a
     * formula. For example, -2.5 gives " - 2.5", while withoutOp gives "2.5" and drops the sign.
     */
    public static String getSubsequentValueFromMatrix(int index, RealMatrix coef, boolean withoutOp) {
        double v = coef.getEntry(index, 0);
        String op = "";
        if (!withoutOp)
            if (v < 0)
                op = " - ";
            else
                op = " + ";
        if (v < 0)
            return op + formatValue(-v);
        else
            return op + formatValue(v);
    }

    private static String formatValue(double value) {
        // Prints at least one and at most fifteen decimals, for example 3 gives "3.0" and 0.125
        // gives "0.125"; DecimalFormat uses the default locale, so the separator can differ.
        return new DecimalFormat("0.0##############").format(value);
    }

    /**
     * Reads from the current row of rs, so the caller must have positioned it. R² = SSR/SST, and
     * the residual mean square is (SST - SSR)/(n - k - 1). For example, SST 100, SSR 80, n 21 and
     * k 2 give R² 0.8, mse ≈ 1.111, rse ≈ 1.054 and F 36.
     */
    public static RegressionStats createRegressionStats(ResultSet rs, int n, int k,
        RealMatrix coeffMatrix, RealMatrix coeffMatrixZ,
        RealMatrix xtxInverse, RealMatrix xtxInverseZ, double durbinWatson,
        String formulaStr, String formulaStrZ, String connectorId,
        List<String> xnames) throws SQLException {

        double ssr = rs.getDouble("SSR");
        double sst = rs.getDouble("SST");
        Double ssrZ = null;
        Double sstZ = null;
        // ZSSR and ZSST are read only when Z coefficients exist, so those columns are needed only
        // then.
        if (coeffMatrixZ != null) {
            ssrZ = rs.getDouble("ZSSR");
            sstZ = rs.getDouble("ZSST");
        }
        Double r2 = ssr / sst;
        int dfd = n - k - 1;
        int dfn = k;
        Double r2Adj = StatsUtils.getR2Adj(r2, n, k);
        Double mse = (sst - ssr) / dfd;
        Double rse = Math.sqrt(mse);
        Double fvalue = StatsUtils.getFvalue(r2, n, k);
        // The arguments are passed as dfd then dfn to match getPvalue's denominator-first order.
        Double pvalue = StatsUtils.getPvalue(fvalue, dfd, dfn);

        RegressionStats.LocalTests localTests = getLocalTestResults(mse, xnames, coeffMatrix, xtxInverse, n);

        // Recompute for standardized
        RegressionStats.LocalTests standardizdeLocalTests = null;
        Double rseZ = null;
        if (coeffMatrixZ != null) {
            // The standardized fit reuses the raw n and dfd.
            Double mseZ = (sstZ - ssrZ) / dfd;
            rseZ = Math.sqrt(mseZ);
            standardizdeLocalTests = getLocalTestResults(mseZ, xnames, coeffMatrixZ, xtxInverseZ, n);
        }

        return new RegressionStats(r2, r2Adj, durbinWatson, fvalue, pvalue, rse,
            dfd, dfn, formulaStr, connectorId, localTests, standardizdeLocalTests, rseZ, formulaStrZ);
    }

    /**
     * Holds five final strings: a formula in plain and SQL form, a lag value, and plain and SQL
     * forms for the Z fit.
     */
    public static class Formulas {
        public final String str;
        public final String sql;
        public final String lag;
        public final String strZ;
        public final String sqlZ;

        public Formulas(String str, String sql, String lag, String strZ, String sqlZ) {
            this.str = str;
            this.sql = sql;
            this.lag = lag;
            this.strZ = strZ;
            this.sqlZ = sqlZ;
        }
    }
}
