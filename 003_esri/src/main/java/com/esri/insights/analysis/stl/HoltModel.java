/*
 * Fits an additive damped-trend exponential smoothing model and uses it for point forecasts and
 * prediction intervals. fit(data) first searches five parameters (alpha, beta, phi, initial level,
 * initial trend) with a bounded Nelder-Mead simplex that minimizes eval, the root-mean-square
 * one-step error. It then replays the data through fit(data, null) to get fitted values, the sum
 * of squared errors and the end-of-series level and trend. The instance fields carry that state,
 * so fit must run before forecast, getPIs, getRMSE or getSigma.
 */
package com.esri.insights.analysis.stl;

import com.esri.insights.analysis.MathUtil;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.exception.TooManyEvaluationsException;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.OptimizationData;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.SimpleBounds;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.MultivariateFunctionMappingAdapter;
import org.apache.commons.math3.optim.nonlinear.scalar.MultivariateOptimizer;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.SimplexOptimizer;
import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Implementation of Holt's exponential-smoothing model with a damped additive trend.
 */
public class HoltModel {

    private static final Logger LOG = LoggerFactory.getLogger(HoltModel.class);

    /**
     * Length of the parameter vector; it is also subtracted from the point count as degrees of
     * freedom in getPIs and getSigma.
     */
    private static final int NUM_PARAMS = 5;
    private static final int MAX_EVALS = 5000;

    private double alpha;
    private double beta;
    private double phi;
    /**
     * Before a replay these hold the initial level and trend; after fit they hold the state at the
     * last data point, which is where forecasts start.
     */
    private double lastLevel;
    private double lastTrend;
    /**
     * sse is the sum of squared one-step residuals from the last fit replay; rmse is the
     * optimizer's best objective value and is left unchanged when the search hits its evaluation
     * limit.
     */
    private double sse;
    private double rmse;

    /**
     * The target function to be optimized to find the correct smoothing params.
     */
    private static class OptimizerTargetFunc implements MultivariateFunction {

        private double[] data;
        /**
         * The last parameter vector evaluated, already mapped into the bounds by the adapter; it
         * serves as the fallback when the search stops on the evaluation limit.
         */
        private double[] currentParams;

        public OptimizerTargetFunc(double[] data) {

            this.data = data.clone();
        }

        @Override
        public double value(double[] variables) {

            currentParams = variables.clone();
            return eval(data, currentParams);
        }
    }

    /**
     * Find the smoothing params using the Nelder-Mead downhill simplex algorithm.
     */
    private void generateBestParams(double[] data) {

        // Parameter order is alpha, beta, phi, level, trend: both smoothing weights stay inside
        // (0, 1), phi is held in [0.8, 0.98] and the initial state is unrestricted.
        SimpleBounds simpleBounds = new SimpleBounds(
                new double[]{
                        0.0001, 0.0001, 0.8, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY
                },
                new double[]{
                        0.9999, 0.9999, 0.98, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY
                });

        OptimizerTargetFunc targetFunc = new OptimizerTargetFunc(data);
        // The adapter lets the simplex search an unbounded space while the target always receives
        // values mapped into the bounds; the initial guess is mapped the other way.
        MultivariateFunctionMappingAdapter bounds_wrapped = new MultivariateFunctionMappingAdapter(targetFunc,
                simpleBounds.getLower(),
                simpleBounds.getUpper());
        // Relative and absolute convergence thresholds of 1e-10, with the search also capped at
        // MAX_EVALS evaluations.
        MultivariateOptimizer optimizer = new SimplexOptimizer(1e-10, 1e-10);
        NelderMeadSimplex simplex = new NelderMeadSimplex(NUM_PARAMS);

        double[] bestParams = null;
        try {
            PointValuePair optimum = optimizer.optimize(
                    new MaxEval(MAX_EVALS),
                    GoalType.MINIMIZE,
                    new ObjectiveFunction(bounds_wrapped),
                    new InitialGuess(bounds_wrapped.boundedToUnbounded(initAllParams(data))),
                    simplex);
            rmse = optimum.getValue();
            bestParams = bounds_wrapped.unboundedToBounded(optimum.getPoint());
        } catch (TooManyEvaluationsException ex) {
            // Logged at debug level only, so running out of evaluations does not fail the fit.
            LOG.debug(ex.getMessage(), ex);
        }
        // If the optimizer converged, the parameters applied are its optimum mapped into the
        // bounds; otherwise they are the last point the target function evaluated, after the
        // adapter's mapping into the bounds.
        updateParams(bestParams != null ? bestParams : targetFunc.currentParams);
    }

    private void updateParams(double[] vars) {

        alpha = vars[0];
        beta = vars[1];
        phi = vars[2];
        lastLevel = vars[3];
        lastTrend = vars[4];
    }

    private static double[] initLevelAndTrend(double[] y) {

        // The initial state is a least-squares line through the first points, up to 10, placed at
        // x = 1, 2, ...; its intercept is the level at x = 0, one step before the first point, and
        // its slope is the trend.
        int maxNum = Math.min(10, y.length);
        SimpleRegression regression = new SimpleRegression(true);
        for (int i = 0; i < maxNum; i++) {
            regression.addData(i + 1, y[i]);
        }
        return new double[]{
                regression.getIntercept(),
                regression.getSlope()};
    }

    private static double[] initAllParams(double[] y) {

        // Fixed starting values for the simplex, each inside its bound.
        final double alpha = 0.21;
        final double beta = 0.0021;
        final double phi = 0.9782;

        double[] states = initLevelAndTrend(y);

        return new double[]{
                alpha,
                beta,
                phi,
                states[0],
                states[1]
        };
    }

    /**
     * Compute the root-mean-square one-step-ahead error of the given params on the data.
     */
    public static double eval(double[] y, double[] vars) {

        double alpha = vars[0];
        double beta = vars[1];
        double phi = vars[2];
        double level = vars[3];
        double trend = vars[4];
        double sse = 0.0f;

        int n = y.length;

        double[] res = new double[n];

        // Each point is first predicted from the state before it (forecast(1, ...) is level + phi
        // * trend). The squared residual is added to sse, and only then is the state updated with
        // the observed value.
        for (int i = 0; i < n; i++) {
            double lastLevel = level;
            double lastTrend = trend;
            double[] fc = forecast(1, lastLevel, lastTrend, phi);
            res[i] = y[i] - fc[0];
            sse += res[i] * res[i];
            double[] levelAndTrend = updateLevelAndTrend(y[i], alpha, beta, phi, lastLevel, lastTrend);

            level = levelAndTrend[0];
            trend = levelAndTrend[1];
        }

        return Math.sqrt(sse / n);
    }

    private static double[] updateLevelAndTrend(double yt,
                                                double alpha,
                                                double beta,
                                                double phi,
                                                double lastLevel,
                                                double lastTrend) {

        // Damped additive trend recursions. Example with alpha 0.5, beta 0.1, phi 0.9, lastLevel
        // 10, lastTrend 2 and yt 14: level = 7 + 0.5 * 11.8 = 12.9, trend = 0.1 * 2.9 + 0.9 * 0.9
        // * 2 = 1.91.
        double level = alpha * yt + (1.0 - alpha) * (lastLevel + phi * lastTrend);
        double trend = beta * (level - lastLevel) + (1 - beta) * phi * lastTrend;
        return new double[]{level, trend};
    }

    public double[] fit(double[] data) {

        // Order matters: the optimizer sets the fields, and fit(data, null) then starts from the
        // optimized initial level and trend.
        generateBestParams(data);
        return fit(data, null);
    }

    /**
     * Fit the data.
     */
    public double[] fit(double[] data, double[] vars) {

        // Without a full five-element vars the current fields are used, so a second call without
        // vars starts from the state where the previous call ended.
        if (vars != null && vars.length == NUM_PARAMS) {
            alpha = vars[0];
            beta = vars[1];
            phi = vars[2];
            lastLevel = vars[3];
            lastTrend = vars[4];
        }

        // sse is recomputed from zero here and later scales the forecast variance and sigma.
        sse = 0.0f;
        int n = data.length;
        double[] fitted = new double[n];
        double[] res = new double[n];

        for (int i = 0; i < n; i++) {
            // The in-sample fitted value is the one-step forecast from the previous state, the
            // same quantity eval scores.
            fitted[i] = lastLevel + phi * lastTrend;
            res[i] = data[i] - fitted[i];
            sse += res[i] * res[i];
            double[] levelAndTrend = updateLevelAndTrend(data[i], alpha, beta, phi, lastLevel, lastTrend);

            lastLevel = levelAndTrend[0];
            lastTrend = levelAndTrend[1];
        }

        return fitted;
    }

    /**
     * Forecast `h` steps ahead.
     */
    public double[] forecast(int h) {

        return forecast(h, lastLevel, lastTrend, phi);
    }

    private static double[] forecast(int h, double lastLevel, double lastTrend, double phi) {

        double fc[] = new double[h];
        // t accumulates phi + phi^2 + ... + phi^(i+1), the damped trend multiplier. With phi 0.9,
        // steps 0, 1 and 2 use 0.9, 1.71 and 2.439, so the trend contribution levels off instead
        // of growing linearly.
        double t = phi;

        for (int i = 0; i < h; i++) {
            if (i > 0) {
                t += Math.pow(phi, i + 1);
            }
            fc[i] = lastLevel + t * lastTrend;
        }
        return fc;
    }

    private double[] getFcVariance(int h, int df) {

        double[] fv = new double[h];

        for (int i = 0; i < h; i++) {
            // Step i = 0 is the first forecast step. The residual variance estimate sse / df is
            // scaled by a closed-form factor in alpha, beta and phi; with phi from the optimizer
            // in [0.8, 0.98], the 1 - phi denominators are nonzero.
            fv[i] = (sse / df)
                    * (1
                    + alpha * alpha * i
                    + beta * phi * (i + 1)
                    / Math.pow(1 - phi, 2)
                    * (2 * alpha * (1 - phi) + beta * phi)
                    - beta
                    * phi
                    * (1 - Math.pow(phi, i + 1))
                    / (Math.pow(1 - phi, 2) * (1 - phi * phi))
                    * (2 * alpha * (1 - phi * phi)
                    + beta * phi * (1 + 2 * phi - Math.pow(phi, i + 1))));
        }

        return fv;
    }

    /**
     * Get the upper and lower confidence interval bounds.
     */
    public double[][][] getPIs(int level1, int level2, double[] mean, int n) {

        // n is the number of fitted points; df must be positive for the variance to be meaningful.
        int df = n - NUM_PARAMS;
        int h = mean.length;
        double[] fcVariance = getFcVariance(h, df);
        // zscore(80) is the 0.9 normal quantile, about 1.28, and zscore(95) is the 0.975 quantile,
        // about 1.96.
        double[] z = {
                MathUtil.zscore(level1),
                MathUtil.zscore(level2)
        };

        // First dimension for the level (0: level1; 1: level2)
        // Second dimension for the forecast step
        double[][] lower = new double[2][h];
        double[][] upper = new double[2][h];

        for (int j = 0; j < h; j++) {
            for (int i = 0; i < 2; i++) {
                // The bounds are symmetric around the point forecast, with the wider 95% interval
                // stored at index 1.
                lower[i][j] = mean[j] - z[i] * Math.sqrt(fcVariance[j]);
                upper[i][j] = mean[j] + z[i] * Math.sqrt(fcVariance[j]);
            }
        }

        return new double[][][]{
                lower,
                upper
        };
    }

    /**
     * Get the "root-mean-square error" for a given number of points.
     */
    public double getRMSE(int n) {

        // The optimizer's rmse is preferred; when it is 0, as on a fresh model whose search never
        // converged, the in-sample value from sse is used instead.
        if (rmse == 0 && n > 0) {
            return Math.sqrt(sse / n);
        } else {
            return rmse;
        }
    }

    /**
     * Get the `sigma` parameter.
     */
    public double getSigma(int n) {

        // Residual standard deviation with NUM_PARAMS degrees of freedom removed; when n matches,
        // its square is the sse / df factor used in getFcVariance.
        return Math.sqrt(sse / (n - NUM_PARAMS));
    }
}
