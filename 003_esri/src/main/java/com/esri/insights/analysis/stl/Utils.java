package com.esri.insights.analysis.stl;

import com.esri.insights.analysis.MathUtil;
import com.esri.insights.analysis.TimeseriesUtil;
import com.esri.insights.api.TimeIntervalType;
import com.esri.insights.api.featurelayer.Feature;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;
import java.util.Arrays;

import org.apache.commons.math3.stat.StatUtils;

/**
 * Utility methods
 */
public interface Utils {
	/**
	 * This function is used to compute robustness weights. The residuals are
	 * compared to their median absolute deviation
	 *
	 * @param res the vector of residuals
	 * @return vector of robustness weights.
	 */
	static double[] getRobustnessWeights(double[] res) {
		int n = res.length;

		double[] weights = new double[n];
		for (int i = 0; i < n; i++) {
			weights[i] = Math.abs(res[i]);
		}
		Arrays.sort(weights);

		//median of absolute deviations
		double median;
		if (n % 2 != 0) {
			median = weights[n / 2];
		} else {
			median = (weights[n / 2] + weights[n - (n / 2) - 1]) / 2.0;
		}

		//define h
		double h = 6 * median;

		// When h is zero, 0/0 is NaN and that residual gets weight 1. Otherwise the weight is
		// bisquare (1 - u^2)^2, so u = 0.5 gives 0.5625, and u >= 0.999 gives 0.
		for (int i = 0; i < n; i++) {
			double u = Math.abs(res[i]) / h;
			if (Double.isNaN(u) || u < 0.001) {
				weights[i] = 1;
			} else if (u >= 0.999) {
				weights[i] = 0;
			} else {
				weights[i] = MathUtil.square(1 - MathUtil.square(u)); // bisquare
			}

			//adjusting out of range weights
			if (weights[i] == 0) {
				weights[i] = 1.0e-6;
			}
		}

		return weights;
	}

	/**
	 * Returns simple moving average for the data
	 *
	 * @param data data
	 * @param np   n for simple moving average
	 * @return simple moving average
	 */
	static double[] simpleMovingAverage(double[] data, int np) {
		// Each output is the mean of np consecutive values, leaving n - np + 1 values; np must not
		// exceed n.
		int n = data.length;
		double[] ma = new double[n - np + 1];
		ma[0] = StatUtils.sum(data, 0, np) / np;
		for (int i = 1; i < ma.length; i++) {
			ma[i] = StatUtils.sum(data, i, np) / np;
		}

		return ma;
	}

	/**
	 * Finds the trend filter parameter.
	 *
	 * @param seasonalSmoothingWindow seasonal smoothing window
	 * @param frequency               seasonal frequency
	 * @return window width for the trend filter
	 */
	static int getTrendFilterParameter(int seasonalSmoothingWindow, int frequency) {
		// Derives the trend window from the seasonal window and the frequency by solving a
		// quadratic. The root is rounded to the next odd integer.
		float w = 0.05f;
		final double[][] coefficentA = {{0.00010335065176765, 3.81086166990428e-06},
				{-2.16653946625270E-04, 7.08495976681902e-04}};
		final double[][] coefficentB = {{1.42686036792937, 2.24089552678906},
				{-3.15038198366940, -3.30435316073732},
				{5.07481807116087, 5.08099438760489}};
		final double[][] coefficentC = {{1.66534145060448, 2.33114333880815},
				{-3.87719398039131, -1.83148161663230},
				{6.46952900183769, 1.85431548427732}};

		double beta0 = coefficentA[0][0] + coefficentA[1][0] * w;
		double beta1 = coefficentB[0][0] + coefficentB[1][0] * w + coefficentB[2][0] * w * w;
		double beta2 = coefficentC[0][0] + coefficentC[1][0] * w + coefficentC[2][0] * w * w;

		double critialFrequency = beta0 + beta1 / seasonalSmoothingWindow
				+ beta2 / (seasonalSmoothingWindow * seasonalSmoothingWindow);
		critialFrequency = (1 - critialFrequency) / frequency;

		beta0 = beta0 - critialFrequency;

		// solve quadratic
		return getNextOdd((-beta1 - Math.sqrt(beta1 * beta1 - 4 * beta0 * beta2)) / (2 * beta0));
	}

	/**
	 * Rounds half up, then bumps even results: 12 gives 13, and 6.6 gives 7.
	 */
	static int getNextOdd(double x) {
		int y = (int) Math.round(x);
		return (y % 2 == 0) ? y + 1 : y;
	}

	/**
	 * Return the sequence of ints from....to with jump
	 *
	 * @param from from
	 * @param end  end
	 * @param jump jump
	 * @return the sequence of ints from....to with jump
	 */
	static int[] getSequenceInt(int from, int end, int jump) {
		// The length is ceil(end / jump) whatever from is, so the last value equals end only when
		// from is 1. (1, 10, 3) gives 1, 4, 7, 10, and (0, 5, 1) gives 0 to 4.
		final int size = (int) Math.ceil(end / (float) jump);

		int[] r = new int[size];
		r[0] = from;
		for (int i = 1; i < size; i++) {
			r[i] = r[i - 1] + jump;
		}
		return r;
	}

	static double[] getSequenceDouble(double from, double end, double jump) {
		final int size = (int) Math.ceil(end / (float) jump);

		double[] r = new double[size];
		r[0] = from;
		for (int i = 1; i < size; i++) {
			r[i] = r[i - 1] + jump;
		}
		return r;
	}

	/**
	 * Returns the seasonal period or frequency from the interval type
	 *
	 * @param type    interval type
	 * @param totalTS totalTS
	 * @return the seasonal period
	 */
	static int getFrequency(TimeIntervalType type, int totalTS) {
		// Types not listed keep the default of 4. YEAR uses half the number of points, with a
		// minimum of 4.
		int frequency = 4;
		switch (type) {
			case WEEK:
				frequency = 52;
				break;
			case MONTH:
				frequency = 12;
				break;
			case QUARTER:
				frequency = 4;
				break;
			case DAY:
				frequency = 7;
				break;
			case YEAR:
				frequency = Math.max(totalTS / 2, 4);
				break;
		}
		return frequency;
	}

	static int getSmoothSpan(float f, int length) {
		return (int) (f * length + 1.0e-7);
	}

	static int getJump(int span) {
		// One vertex per tenth of the span, rounded up: 13 gives 2, and 7 gives 1.
		return (int) Math.ceil((span / 10.0));
	}

	static double getDoubleValue(Feature f, String fieldName) {
		Number v = (Number) f.getAttributes().get(fieldName);
		// A missing attribute becomes NaN, which loess smoothing skips.
		if (v != null) {
			return ((Number) f.getAttributes().get(fieldName)).doubleValue();
		}
		return Double.NaN;
	}

	static String getSubseriesName(long firstTimestamp, int idxSubseries, TimeIntervalType intervalType, int n, int frequency) {
		long nextts = TimeseriesUtil.getNextTimestamp(firstTimestamp, intervalType, idxSubseries);
		// Timestamps are in milliseconds, and names are computed in UTC.
		LocalDateTime dt = LocalDateTime.ofEpochSecond(nextts / 1000L, 0, ZoneOffset.UTC);

		String subname = String.valueOf(idxSubseries);

		switch (intervalType) {
			case WEEK:
				subname = "Week " + dt.get(ChronoField.ALIGNED_WEEK_OF_YEAR);
				break;
			case MONTH:
				subname = dt.getMonth().name();
				break;
			case QUARTER:
				subname = "Quarter " + ((int) Math.ceil(dt.getMonthValue() / 3.0));
				break;
			case DAY:
				subname = dt.getDayOfWeek().name();
				break;
			case YEAR:
				// With at least two full cycles, a YEAR name pairs a year with the year one
				// frequency later.
				if (n < frequency * 2) {
					subname = String.valueOf(dt.getYear());
				} else {
					subname = dt.getYear() + ", " + (dt.getYear() + frequency);
				}
				break;
		}

		return subname;
	}
}
