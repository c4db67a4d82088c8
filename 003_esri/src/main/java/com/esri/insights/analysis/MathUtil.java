package com.esri.insights.analysis;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Common math functions.
 */
public class MathUtil {

    private MathUtil() {
    }

    /**
     * Find the critical value ("z-score") for a two-sided Gaussian distribution
     * given the desired confidence level.
     *
     * E.g,, 1.96 etc.
     */
    public static double zscore(int confidenceLevel) {

        // Two-sided, so the tail mass is split evenly: 95 gives qnorm(0.975), about 1.96, and 80
        // gives qnorm(0.9), about 1.28.
        return qnorm(0.5 + (confidenceLevel / 200.0));
    }

    /**
     * Find the quantile of the standard normal (Gaussian) distribution.
     */
    public static double qnorm(double p) {
        // A probability outside [0, 1] yields 0.0 instead of an exception.
        if (p < 0 || p > 1) {
            return 0.0;
        }
        NormalDistribution normalDistribution = new NormalDistribution();
        return normalDistribution.inverseCumulativeProbability(p);
    }

    /**
     * The cube of a value.
     */
    public static double cube(double x) {
        return x * x * x;
    }

    /**
     * The square of a value.
     */
    public static double square(double x) {
        return x * x;
    }
}
