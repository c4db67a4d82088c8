/*
 * Splits a time series into seasonal, trend and remainder parts by alternating loess smoothing
 * passes whose working arrays live on a private per-call instance. The public entry point turns a
 * fraction of the series length into the seasonal window, then runs init, ten outer rounds of two
 * inner passes each, and a final residual step. Inner passes refine seasonal and trend using the
 * current robustness weights, and each outer round turns the remainder into new weights. The
 * components are copied into a Decomposition and the working arrays are released.
 */
package com.esri.insights.analysis.stl;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;

import java.util.Arrays;

/**
 * Seasonal-trend decomposition using loess.
 */
public class SeasonalTrendLoess {
	private double[] raw;
	private double[] seasonal;
	private double[] trend;
	private double[] remainder;
	/**
	 * Robustness weights, one per observation; they start at 1 and are replaced after every outer
	 * round so large residuals count less in later smoothing.
	 */
	private double[] weights;
	/**
	 * Seasonal smooth padded by one cycle on each side, so its length is n + 2 * frequency.
	 */
	private double[] extendedSeasonal;

	private int frequency;
	private int seasonalSpan;
	private int lpFitlerSpan;//low pass filter parameter
	private int trendSpan;
	private int seasJump;//seasonal jump
	private int lpJump;//lowpass jump
	private int trendJump;

	private static final int INNERITER = 2;
	private static final int OUTERITER = 10;

	private SeasonalTrendLoess() {
	}

	public static Decomposition decompose(double[] data, int frequency) {
		return decompose(data, frequency, 0.7f);
	}

	/**
	 * Returns seasonal, trend and remainder components
	 *
	 * @param data      times series data
	 * @param frequency frequency
	 * @param factor    fraction of the series length used for the seasonal smoothing window
	 * @return Decomposition holding seasonal, trend and remainder components
	 */
	public static Decomposition decompose(double[] data,
										  int frequency,
										  float factor) {
		int n = data.length;
		// The seasonal window is truncated to an int, e.g. factor 0.7 and 48 points give 33.6, so
		// 33.
		int ns = Utils.getSmoothSpan(factor, n);

		SeasonalTrendLoess stl = new SeasonalTrendLoess();

		try {
			return stl.decompose(data, frequency, ns);
		} catch (InsightsException ex) {
			// Clears the partly filled arrays before the exception leaves.
			stl.release();
			throw ex;
		}
	}

	/**
	 * Runs the inner and outer loops and returns the resulting components.
	 *
	 * @param data time series
	 * @param np   seasonal period or frequency
	 * @param ns   seasonal smoothing window
	 */
	private Decomposition decompose(double[] data, int np, int ns) {
		init(data, np, ns);

		for (int no = 1; no <= OUTERITER; no++) {
			for (int ni = 0; ni < INNERITER; ni++) {
				innerLoop();
			}
			outerLoop();
		}

		updateResiduals();
		Decomposition r = new Decomposition(raw, seasonal, trend, remainder);
		release();

		return r;
	}

	private void release() {
		raw = null;
		trend = null;
		seasonal = null;
		remainder = null;
		weights = null;
		extendedSeasonal = null;
	}

	private void init(double[] data, int np, int ns) {
		frequency = np;
		seasonalSpan = Math.max(7, Utils.getNextOdd(ns)); // must be odd and >= 7
		lpFitlerSpan = Utils.getNextOdd(frequency); //odd span for the low-pass filter
		trendSpan = calcTrendSpan(frequency, seasonalSpan);

		// Each jump is a tenth of its span rounded up, e.g. 33 gives 4 and 13 gives 2, so loess is
		// fitted at every jump-th position and interpolated between.
		seasJump = Utils.getJump(seasonalSpan);
		lpJump = Utils.getJump(lpFitlerSpan);
		trendJump = Utils.getJump(trendSpan);

		//assign initial values
		int n = data.length;
		raw = data.clone();
		trend = new double[n];
		seasonal = new double[n];
		remainder = new double[n];
		weights = new double[n];
		Arrays.fill(weights, 1.0);
		extendedSeasonal = new double[n + 2 * frequency];
	}

	private void updateResiduals() {
		for (int i = 0; i < raw.length; i++) {
			remainder[i] = (raw[i] - seasonal[i] - trend[i]);
		}
	}

	private void innerLoop() {
		int n = raw.length;
		// 1. De-trending
		for (int i = 0; i < n; i++) {
			// The trend array doubles as the detrended buffer; on the first pass trend is all
			// zeros, so this yields the raw series.
			trend[i] = (raw[i] - trend[i]);
		}
		// 2. seasonal component
		smoothSeasonalSubCyles(trend);

		//3. Low-pass filtering of smoothed seasonal component
		double[] ma = Utils.simpleMovingAverage(extendedSeasonal, frequency);
		ma = Utils.simpleMovingAverage(ma, frequency);
		ma = Utils.simpleMovingAverage(ma, 3);

		final double[] deSeasonalized = LoessStl.smooth(ma, lpFitlerSpan, lpJump, weights);

		//4. De-trending smoothed seasonal component
		int st = frequency;
		// Starting at index frequency skips the leading padded cycle, so
		// extendedSeasonal[frequency + idx] lines up with observation idx.
		int nd = n + frequency - 1;
		int idx = 0;
		for (int i = st; i <= nd; i++) {
			seasonal[idx] = (extendedSeasonal[i] - deSeasonalized[idx]);
			trend[idx] = (raw[idx] - seasonal[idx]);
			idx++;
		}

		//5. Trend Smoothing
		trend = LoessStl.smooth(trend, trendSpan, trendJump, weights);
	}

	private void smoothSeasonalSubCyles(double[] deTrended) {
		//step 2 of inner loop
		int n = deTrended.length;

		int numPeriods = n / frequency;//number of periods
		// For n = 50 and frequency 12, positions 0 and 1 get 5 values and the rest get 4.
		int r = n % frequency;//remainder

		for (int period = 0; period < frequency; period++) {
			int cycleLength = period < r ? numPeriods + 1 : numPeriods;
			// Only reached when n < frequency; every later position would be empty as well.
			if (cycleLength == 0) {
				break;
			}

			double[] cycleSub = new double[cycleLength];
			double[] subWeights = new double[cycleLength];
			for (int k = 0; k < cycleLength; k++) {
				int cycleSubIndex = k * frequency + period;
				cycleSub[k] = deTrended[cycleSubIndex];
				subWeights[k] = weights[cycleSubIndex];
			}

			// The fit is evaluated at positions 0 through cycleLength + 1, giving one extrapolated
			// value before and one after the subseries.
			double[] smoothedSub = LoessStl.smooth(cycleSub, seasonalSpan,
					extendedSmoothPositions(cycleLength, seasJump),
					seasJump,
					extendedAllPositions(cycleLength),
					subWeights);
			if (smoothedSub.length == 0) {
				throw Errors.STL_NA_SUBSERIES.exception("subseries", String.valueOf(period));
			}

			// Values shift up one cycle, leaving slot period for the value before and the slot
			// after the last cycle for the value beyond.
			for (int k = 1; k < cycleLength + 1; k++) {
				extendedSeasonal[k * frequency + period] = smoothedSub[k];
			}

			extendedSeasonal[period] = smoothedSub[0];
			extendedSeasonal[(cycleLength + 1) * frequency + period] = smoothedSub[cycleLength + 1];
		}


	}

	//extended cycle positions
	private static int[] extendedSmoothPositions(int numPositions, int jump) {
		final int[] t = Utils.getSequenceInt(1, numPositions, jump);
		final int size = t.length;

		int[] positions;
		// Positions step from 1 by jump, then 0 and numPositions + 1 are added and numPositions is
		// appended if the steps miss it, e.g. 4 positions with jump 4 give {0, 1, 4, 5}.
		if (t[size - 1] != numPositions) {
			positions = new int[size + 3];
			positions[size + 1] = numPositions;
			positions[size + 2] = numPositions + 1;
		} else {
			positions = new int[size + 2];
			positions[size + 1] = numPositions + 1;
		}
		positions[0] = 0;

		System.arraycopy(t, 0, positions, 1, size);

		return positions;
	}

	private static int[] extendedAllPositions(int numPos) {
		return Utils.getSequenceInt(0, numPos + 2, 1);
	}

	private void outerLoop() {
		int n = raw.length;
		for (int i = 0; i < n; i++) {
			remainder[i] = (raw[i] - seasonal[i] - trend[i]);
		}
		weights = Utils.getRobustnessWeights(remainder);
	}


	private static int calcTrendSpan(int frequency, int seasonalSpan) {
		//smoothing parameter for trend calculation
		return Utils.getTrendFilterParameter(seasonalSpan, frequency);
	}


	/**
	 * Arrays are copied on construction and by every getter, so callers cannot change the stored
	 * components.
	 */
	public static class Decomposition {
		private final double[] raw;
		private final double[] seasonal;
		private final double[] trend;
		private final double[] remainder;

		private Decomposition(double[] raw,
							  double[] seasonal,
							  double[] trend,
							  double[] remainder) {
			this.raw = raw.clone();
			this.seasonal = seasonal.clone();
			this.trend = trend.clone();
			this.remainder = remainder.clone();
		}

		public double[] getSeasonal() {
			return seasonal.clone();
		}

		public double[] getTrend() {
			return trend.clone();
		}

		public double[] getRemainder() {
			return remainder.clone();
		}

		public double[] getRaw() {
			return raw.clone();
		}
	}

}
