/*
 * Computes least-squares regression results from aggregate sums that SQL queries return, not from
 * raw rows. getMeanStddevQueryResults is called first, since generateMatrix needs its means and
 * standard deviations; generateMatrix rejects zero spread, then builds the normal-equation
 * matrices X'X and X'y for both the plain and the Z-prefixed columns, inverts them by LU
 * decomposition and solves for coefficients. createRegressionStats reads sums of squares from
 * another result set and derives R², adjusted R², the F test, residual standard error and
 * per-coefficient t tests with 90, 95 and 99 percent intervals. The remaining helpers format
 * coefficients as text for a formula string.
 */
package com.esri.insights.regression;

import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.analysis.regression.LocalTestStats;
import com.esri.insights.api.analysis.regression.RegressionStats;
import com.esri.insights.jdbc.SQLRunner;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.distribution.RealDistribution;
import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Holds only static helpers and constants; the private constructor stops instantiation.
 */
public final class StatsUtils {

    private StatsUtils() {

    }

    /**
     * Takes square roots of the first size diagonal entries of a covariance matrix such as
     * mse·(X'X)⁻¹. A negative diagonal entry gives NaN.
     */
    public static double[] getDiagStdErrors(RealMatrix sem, int size) {
        //standard errors for each coef = sqrt of diagonal
        //intercept b_0 first, then one entry per predictor
        double[] xse = new double[size];
        xse[0] = Math.sqrt(sem.getEntry(0, 0));
        for (int i = 1; i < size; i++) {
            xse[i] = Math.sqrt(sem.getEntry(i, i));
        }
        return xse;
    }

    /**
     * Copies the first size rows of column 0 of the solved coefficient vector. Slot 0 is the
     * intercept and slot i belongs to the i-th predictor, so size is the predictor count plus one.
     */
    public static double[] getCoefficients(RealMatrix coeffMatrix, int size) {
        double[] coefficients = new double[size];
        coefficients[0] = coeffMatrix.getEntry(0, 0);
        for (int i = 1; i < size; i++) {
            coefficients[i] = coeffMatrix.getEntry(i, 0);
        }
        return coefficients;
    }

    /**
     * Penalizes each extra predictor: r2 0.8, 21 rows and 2 predictors give 1 - 0.2·20/18 ≈ 0.778.
     * The double product is formed first, so the division is floating point; when totalCt equals
     * xsize + 1 the denominator is zero and the result is infinite or NaN.
     */
    public static double getR2Adj(double r2, int totalCt, int xsize) {
        return 1 - (1 - r2) * (totalCt - 1) / (totalCt - xsize - 1);
    }

    /**
     * Explained variance per predictor over unexplained variance per residual degree of freedom:
     * r2 0.8, 21 rows and 2 predictors give 0.4 / (0.2/18) = 36. An r2 of exactly 1 divides by
     * zero and gives infinity.
     */
    public static double getFvalue(double r2, int totalCt, int xsize) {
        int dfn = xsize;
        int dfd = totalCt - xsize - 1;
        return (r2 / dfn) / ((1 - r2) / (dfd));
    }

    /**
     * Upper-tail probability of the F statistic. The arguments come as dfd then dfn while the
     * distribution is built numerator first, which matches the call in createRegressionStats.
     */
    public static double getPvalue(double fvalue, int dfd, int dfn) {
        FDistribution fdist = new FDistribution(dfn, dfd);
        return 1 - fdist.cumulativeProbability(fvalue);
    }

    /**
     * Returns column 1 of the first row of a scalar query; JDBC getDouble yields 0 for SQL NULL,
     * and an empty result throws IllegalStateException.
     */
    public static double getDoubleValFromSql(SQLRunner sqlRunner, String sql, CancellationService cancellationService) {
        return sqlRunner.query(sql, (ResultSet rs) -> {
            if (rs.next()) {
                return rs.getDouble(1);
            }
            throw new IllegalStateException();
        }, cancellationService);
    }

    /**
     * Scales (X'X)⁻¹ by mse to get the coefficient covariance, takes standard errors from its
     * diagonal, and tests each coefficient against a t distribution with n - k - 1 degrees of
     * freedom, where k is the size of xnames. coeffMatrix and xtxInverse need at least k + 1 rows.
     */
    private static RegressionStats.LocalTests getLocalTestResults(double mse,
                                                                  List<String> xnames,
                                                                  RealMatrix coeffMatrix,
                                                                  RealMatrix xtxInverse,
                                                                  int n) {
        int k = xnames.size();
        double[] coefficients = StatsUtils.getCoefficients(coeffMatrix, k + 1);
        RealMatrix seMatrix = xtxInverse.scalarMultiply(mse);
        // std errors of coefficients.. intercept b_0 first, then one per predictor
        double[] stdErrors = StatsUtils.getDiagStdErrors(seMatrix, k + 1);

        Double se = stdErrors[0];
        double b = coefficients[0];
        // A zero standard error makes t infinite or NaN.
        double t = b / se;
        TDistribution tdistribution = new TDistribution(n - k - 1d);
        // Two-sided p-value: if the cumulative probability at |t| is 0.975, p is 2·0.025 = 0.05,
        // the same for either sign of t.
        double p = 2 * (1 - tdistribution.cumulativeProbability(Math.abs(t)));
        // The intercept gets a null name; predictors take theirs from xnames in the order of the
        // coefficient rows.
        LocalTestStats intercept = new LocalTestStats(null,
                b,
                se,
                t,
                p,
                getConfInterval(tdistribution, b, se, LEVEL_90, PR_90),
                getConfInterval(tdistribution, b, se, LEVEL_95, PR_95),
                getConfInterval(tdistribution, b, se, LEVEL_99, PR_99));

        LocalTestStats[] predictors = new LocalTestStats[k];
        for (int i = 0; i < k; i++) {
            // Offset by one because slot 0 holds the intercept.
            se = stdErrors[i + 1];
            b = coefficients[i + 1];
            t = b / se;
            p = 2 * (1 - tdistribution.cumulativeProbability(Math.abs(t)));
            predictors[i] = new LocalTestStats(xnames.get(i),
                    b,
                    se,
                    t,
                    p,
                    getConfInterval(tdistribution, b, se, LEVEL_90, PR_90),
                    getConfInterval(tdistribution, b, se, LEVEL_95, PR_95),
                    getConfInterval(tdistribution, b, se, LEVEL_99, PR_99));
        }

        return new RegressionStats.LocalTests(intercept, predictors);
    }

    /**
     * Reads one row whose columns are YMEAN, YSTDDEV and, for the i-th field counting from 1,
     * XiMEAN and XiSTDDEV. Values pass through a map keyed by field name, so a repeated name keeps
     * only the value of its last position. An empty result throws IllegalStateException.
     */
    public static MeanStddevResults getMeanStddevQueryResults(SQLRunner sqlRunner,
                                                              Object querySpec,
                                                              List<String> xfieldNames,
                                                              CancellationService cancellationService) {
        Map<String, Object> results = sqlRunner.query(querySpec, (ResultSet rs) -> {
            if (rs.next()) {
                Map<String, Object> res = new HashMap<>();
                res.put("ymean", rs.getDouble("YMEAN"));
                res.put("ystddev", rs.getDouble("YSTDDEV"));


                for (int i = 0; i < xfieldNames.size(); i++) {
                    String colName = String.format("X%sMEAN", String.valueOf(i + 1));
                    res.put("xmean_" + xfieldNames.get(i), rs.getDouble(colName));
                    colName = String.format("X%sSTDDEV", String.valueOf(i + 1));
                    res.put("xstddev_" + xfieldNames.get(i), rs.getDouble(colName));
                }

                return res;
            }
            throw new IllegalStateException();
        }, cancellationService);

        double ymean = (double) results.get("ymean");
        double ystddev = (double) results.get("ystddev");

        HashMap<String, Double> xmeans = new HashMap<>();
        for (int i = 0; i < xfieldNames.size(); i++) {
            double xmean = (double) results.get("xmean_" + xfieldNames.get(i));
            xmeans.put(xfieldNames.get(i), xmean);
        }
        HashMap<String, Double> xstddevs = new HashMap<>();
        for (int i = 0; i < xfieldNames.size(); i++) {
            double xstddev = (double) results.get("xstddev_" + xfieldNames.get(i));
            xstddevs.put(xfieldNames.get(i), xstddev);
        }
        return new MeanStddevResults(ymean, ystddev, xmeans, xstddevs);
    }

    /**
     * For order null or 1 the system has one row per predictor plus the intercept; otherwise it is
     * a one-variable polynomial of that order, sized order + 1, and numX is not used. A singular
     * X'X throws SINGULAR_MATRIX, while a singular Z system only leaves the Z coefficients and
     * inverse null.
     */
    public static RegressionQueryResults generateMatrix(SQLRunner sqlRunner,
                                                        Object querySpec,
                                                        int numX,
                                                        MeanStddevResults stats,
                                                        Integer order,
                                                        CancellationService cancellationService) {

        // A zero standard deviation fails with the singular-matrix error before any query runs; a
        // constant predictor is collinear with the intercept column, which would make X'X
        // singular.
        if (!validateStddevResults(stats)) {
            throw Errors.SINGULAR_MATRIX.exception();
        }
        boolean linear = order == null || order == 1;
        // Order 3 gives a 4x4 system for intercept, x, x², x³; order null with 2 predictors gives
        // 3x3.
        int matrixSize = linear ? numX + 1 : order + 1;

        Map<String, Object> results = sqlRunner.query(querySpec, (ResultSet rs) -> {

            if (rs.next()) {
                Map<String, Object> res = new HashMap<>();
                // TOTALCOUNT becomes the corner of both X'X matrices; the other sums come from the
                // columns the fill helpers name.
                int rowCount = rs.getInt("TOTALCOUNT");
                double ysum = rs.getDouble("YSUM");
                double zysum = rs.getDouble("ZYSUM");

                double[][] xMatrix;
                double[][] zxMatrix;
                if (linear) {
                    xMatrix = xmatrixFill(matrixSize, rowCount, rs);
                    zxMatrix = zxmatrixFill(matrixSize, rowCount, rs);
                } else {
                    xMatrix = xmatrixFillPolynomial(matrixSize, rowCount, rs);
                    zxMatrix = zxmatrixFillPolynomial(matrixSize, rowCount, rs);
                }

                res.put("totalCount", rowCount);

                res.put("ymean", rs.getDouble("YMEAN"));
                res.put("zymean", rs.getDouble("ZYMEAN"));
                res.put("x", xMatrix);
                res.put("zx", zxMatrix);
                res.put("y", ymatrixFill(matrixSize, ysum, rs));
                res.put("zy", zymatrixFill(matrixSize, zysum, rs));

                return res;
            }

            throw new IllegalStateException();

        }, cancellationService);

        double ymean = (double) results.get("ymean");
        double zymean = (double) results.get("zymean");
        int totalCount = (int) results.get("totalCount");

        double[][] x = (double[][]) results.get("x");
        double[][] y = (double[][]) results.get("y");
        double[][] zx = (double[][]) results.get("zx");
        double[][] zy = (double[][]) results.get("zy");

        // Coefficients solve (X'X)⁻¹X'y. The inverse is returned as well, since
        // getLocalTestResults scales such an inverse by mse to get standard errors.
        RealMatrix xtx = MatrixUtils.createRealMatrix(x);
        RealMatrix xtxInverse = null;

        DecompositionSolver solver = new LUDecomposition(xtx).getSolver();
        if (solver.isNonSingular()) {
            xtxInverse = solver.getInverse();
        } else {
            throw Errors.SINGULAR_MATRIX.exception();
        }

        RealMatrix xty = MatrixUtils.createRealMatrix(y);
        RealMatrix coeffMatrix = xtxInverse.multiply(xty);

        RealMatrix zxtx = MatrixUtils.createRealMatrix(zx);
        RealMatrix zxtxInverse;

        solver = new LUDecomposition(zxtx).getSolver();
        if (solver.isNonSingular()) {
            zxtxInverse = solver.getInverse();
        } else {
            // A singular Z system is not fatal; the Z parts come back null, and
            // createRegressionStats skips Z statistics when coeffMatrixZ is null.
            return new RegressionQueryResults(coeffMatrix, xtxInverse, null, null, ymean, zymean, totalCount);
        }

        RealMatrix zxty = MatrixUtils.createRealMatrix(zy);
        RealMatrix zcoeffMatrix = zxtxInverse.multiply(zxty);

        return new RegressionQueryResults(coeffMatrix, xtxInverse, zcoeffMatrix, zxtxInverse, ymean, zymean, totalCount);

    }

    /**
     * Each predictor deviation must exceed 1e-12 in absolute value, the response deviation must
     * exceed 1e-12 outright. With no predictors allMatch is true, so only y is checked.
     */
    private static boolean validateStddevResults(MeanStddevResults meanAndStddev) {

        boolean x = meanAndStddev.getXstddevs().values()
                .stream()
                .allMatch((stddev) -> (Math.abs(stddev - 0) > EPSILON));
        boolean y = meanAndStddev.getYstddev() - 0 > EPSILON;

        return x && y;
    }

    /**
     * Fills the symmetric X'X: [0][0] holds the row count, row and column 0 hold the sums Xi, and
     * cell (i,j) holds XiXj. Only j ≤ i is read, such as X2X1 but not X1X2, and mirrored, so the
     * query needs just the lower-triangle columns.
     */
    private static double[][] xmatrixFill(int matrixSize, double totalCount, ResultSet rs) throws SQLException {
        double[][] x = new double[matrixSize][matrixSize];
        x[0][0] = totalCount;
        for (int i = 1; i < matrixSize; i++) {
            x[0][i] = x[i][0] = rs.getDouble(String.format("X%s", String.valueOf(i)));
        }
        for (int i = 1; i < matrixSize; i++) {
            for (int j = 1; j <= i; j++) {
                x[i][j] = x[j][i] = rs.getDouble(String.format("X%sX%s", String.valueOf(i), String.valueOf(j)));
            }
        }
        return x;
    }

    /**
     * Same layout as xmatrixFill but reads ZXi and ZXiZXj; the corner is still the row count.
     */
    private static double[][] zxmatrixFill(int matrixSize, double totalCount, ResultSet rs) throws SQLException {
        double[][] x = new double[matrixSize][matrixSize];
        x[0][0] = totalCount;
        for (int i = 1; i < matrixSize; i++) {
            x[0][i] = x[i][0] = rs.getDouble(String.format("ZX%s", String.valueOf(i)));
        }
        for (int i = 1; i < matrixSize; i++) {
            for (int j = 1; j <= i; j++) {
                x[i][j] = x[j][i] = rs.getDouble(String.format("ZX%sZX%s", String.valueOf(i), String.valueOf(j)));
            }
        }
        return x;
    }

    /**
     * Interval is coefficient ± t·stdError with t the quantile at p; p 0.975 gives the 95 percent
     * interval because 2.5 percent lies in each tail. level is only stored.
     */
    public static LocalTestStats.ConfInterval getConfInterval(RealDistribution tdist,
                                                              double coefficient,
                                                              double stdError,
                                                              double level,
                                                              double p) {
        double t = tdist.inverseCumulativeProbability(p);
        double upper = coefficient + t * stdError;
        double lower = coefficient - t * stdError;
        return new LocalTestStats.ConfInterval(level, lower, upper);
    }

    /**
     * Builds a Hankel matrix where cell (r,c) takes column X(r+c). Each i from 1 to 2·order fills
     * the anti-diagonal r + c = i, starting at row min(i, order), column max(0, i - order), moving
     * up and right. For order 2: X1 goes to (1,0),(0,1); X2 to (2,0),(1,1),(0,2); X3 to
     * (2,1),(1,2); X4 to (2,2).
     */
    private static double[][] xmatrixFillPolynomial(int matrixSize, double totalCount, ResultSet rs) throws SQLException {
        double[][] x = new double[matrixSize][matrixSize];
        x[0][0] = totalCount;

        int order = matrixSize - 1;
        for (int i = 1; i <= order * 2; i++) {
            double val = rs.getDouble(String.format("X%s", String.valueOf(i)));

            int r = i <= order ? i : order;
            int c = i <= order ? 0 : i - order;

            int currCol = c;
            for (int currRow = r; currRow >= c; currRow--) {
                x[currRow][currCol] = val;
                currCol++;
            }

        }

        return x;
    }

    /**
     * Same anti-diagonal fill as xmatrixFillPolynomial, reading ZX1 through ZX(2·order).
     */
    private static double[][] zxmatrixFillPolynomial(int matrixSize, double totalCount, ResultSet rs) throws SQLException {
        double[][] x = new double[matrixSize][matrixSize];
        x[0][0] = totalCount;

        int order = matrixSize - 1;
        for (int i = 1; i <= order * 2; i++) {
            double val = rs.getDouble(String.format("ZX%s", String.valueOf(i)));

            int r = i <= order ? i : order;
            int c = i <= order ? 0 : i - order;

            int currCol = c;
            for (int currRow = r; currRow >= c; currRow--) {
                x[currRow][currCol] = val;
                currCol++;
            }

        }

        return x;
    }

    /**
     * Builds the X'y column: slot 0 is ysum and slot i reads YXi, pairing with row i of X'X in
     * both the linear and polynomial cases.
     */
    private static double[][] ymatrixFill(int matrixSize, double ysum, ResultSet rs) throws SQLException {
        double[][] y = new double[matrixSize][1];
        y[0][0] = ysum;
        for (int i = 1; i < matrixSize; i++) {
            y[i][0] = rs.getDouble(String.format("YX%s", String.valueOf(i)));
        }
        return y;
    }

    /**
     * Z counterpart reading ZYZXi; slot 0 takes the zysum passed in.
     */
    private static double[][] zymatrixFill(int matrixSize, double ysum, ResultSet rs) throws SQLException {
        double[][] y = new double[matrixSize][1];
        y[0][0] = ysum;
        for (int i = 1; i < matrixSize; i++) {
            y[i][0] = rs.getDouble(String.format("ZYZX%s", String.valueOf(i)));
        }
        return y;
    }

    /**
     * Formats the entry at row index of column 0 with no leading operator, for the first term of a
     * formula.
     */
    public static String getFirstValueFromMatrix(int index, RealMatrix coef) {
        double v = coef.getEntry(index, 0);
        return formatValue(v);
    }

    public static String getSubsequentValueFromMatrix(int index, RealMatrix coef) {
        return StatsUtils.getSubsequentValueFromMatrix(index, coef, false);
    }

    /**
     * The sign becomes a spaced operator and only the magnitude is printed, so -2.5 gives " - 2.5"
     * and 3 gives " + 3.0"; zero counts as positive. With withoutOp the operator is dropped but
     * the magnitude is still printed, so -2.5 gives "2.5".
     */
    public static String getSubsequentValueFromMatrix(int index, RealMatrix coef, boolean withoutOp) {
        double v = coef.getEntry(index, 0);
        String op = "";
        if (!withoutOp) {
            if (v < 0) {
                op = " - ";
            } else {
                op = " + ";
            }
        }

        if (v < 0) {
            return op + formatValue(-v);
        }

        return op + formatValue(v);
    }

    /**
     * Prints one to fifteen decimals without grouping: 3 gives "3.0" and 1/3 gives
     * "0.333333333333333". US symbols keep "." as the separator whatever the default locale.
     */
    private static String formatValue(double value) {
        return new DecimalFormat("0.0##############", new DecimalFormatSymbols(Locale.US)).format(value);
    }

    /**
     * A standard deviation within this of zero counts as zero.
     */
    private static final double EPSILON = 1e-12;

    /**
     * Upper-tail probabilities for two-sided intervals, each 1 - (1 - level)/2, such as 0.95 for
     * the 90 percent level.
     */
    private static final double PR_90 = 0.95;
    private static final double PR_95 = 0.975;
    private static final double PR_99 = 0.995;

    /**
     * Levels stored in each interval, paired by position with the probabilities above.
     */
    private static final double LEVEL_90 = 0.90;
    private static final double LEVEL_95 = 0.95;
    private static final double LEVEL_99 = 0.99;

    /**
     * rs must already sit on the row holding SSR and SST (plus ZSSR and ZSST when Z coefficients
     * exist), since next() is not called here. SSR is used as the explained sum of squares: SSR
     * 80, SST 100, n 21, k 2 give r2 0.8, mse 20/18 ≈ 1.11 and rse ≈ 1.05.
     */
    public static RegressionStats createRegressionStats(ResultSet rs,
                                                        int n,
                                                        int k,
                                                        RealMatrix coeffMatrix,
                                                        RealMatrix coeffMatrixZ,
                                                        RealMatrix xtxInverse,
                                                        RealMatrix xtxInverseZ,
                                                        double durbinWatson,
                                                        String formulaStr,
                                                        String formulaStrZ,
                                                        String connectorId,
                                                        List<String> xnames) throws SQLException {
        // everything can be had from ssr, sst, SE estimation and r2

        double ssr = rs.getDouble("SSR");
        double sst = rs.getDouble("SST");

        Double ssrZ = null;
        Double sstZ = null;

        if (coeffMatrixZ != null) {
            ssrZ = rs.getDouble("ZSSR");
            sstZ = rs.getDouble("ZSST");
        }

        // An SST of zero makes r2 NaN or infinite.
        Double r2 = ssr / sst;

        int dfd = n - k - 1;
        int dfn = k;

        Double r2Adj = StatsUtils.getR2Adj(r2, n, k);
        Double mse = (sst - ssr) / dfd;
        Double rse = Math.sqrt(mse);
        Double fvalue = StatsUtils.getFvalue(r2, n, k);
        Double pvalue = StatsUtils.getPvalue(fvalue,dfd,dfn);

        // The coefficient tests take their degrees of freedom from the size of xnames, while the
        // model-level figures above use k.
        RegressionStats.LocalTests localTests =
                getLocalTestResults(mse, xnames, coeffMatrix, xtxInverse, n);

        RegressionStats.LocalTests standardizdeLocalTests = null;
        Double rseZ = null;
        if (coeffMatrixZ != null) {
            // The Z model reuses the residual degrees of freedom of the plain model.
            Double mseZ = (sstZ - ssrZ) / dfd;
            rseZ = Math.sqrt(mseZ);
            standardizdeLocalTests =
                    getLocalTestResults(mseZ, xnames, coeffMatrixZ, xtxInverseZ, n);
        }

        return new RegressionStats(
                r2,
                r2Adj,
                durbinWatson,
                fvalue,
                pvalue,
                rse,
                dfd,
                dfn,
                formulaStr,
                connectorId,
                localTests,
                standardizdeLocalTests,
                rseZ,
                formulaStrZ);
    }

    /**
     * Holds five strings in public final fields, set only by the constructor.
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
