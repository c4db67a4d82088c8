/*
 * Builds a forecast for a seasonally decomposed timeseries. The seasonally adjusted values are
 * gap-filled, then fitted and extrapolated with HoltModel. The last cycle of the seasonal
 * component is then added back to the point forecast and to its 80% and 95% prediction bounds.
 * Future timestamps are generated one interval at a time from the last input timestamp, and
 * everything is packed into ForecastResult, which copies each array on the way in and out.
 */
package com.esri.insights.analysis.stl;

import com.esri.insights.analysis.TimeseriesUtil;
import com.esri.insights.api.TimeIntervalType;

/**
 * Applies a Forecast model to timeseries data.
 */
public class Forecast {

    // Confidence level 1
    private static final int LEVEL1 = 80;

    // Confidence level 2
    private static final int LEVEL2 = 95;

    private Forecast() {
    }

    /**
     * Perform the `fcast` forecasting model on a timeseries.
     *
     * @param intervalType      The interval (frequency) of the timeseries.
     * @param allSeasonal       The original seasonal component.
     * @param seasonalAdjusted  The seasonally adjusted data.
     * @param rawTs             Timestamps.
     * @param fcycles           Number of forecast cycles.
     * @return                  A `ForecastResult` instance.
     */
    public static ForecastResult fcast(TimeIntervalType intervalType,
                                       double[] allSeasonal,
                                       double[] seasonalAdjusted,
                                       long[] rawTs,
                                       int fcycles) {

        // n must be at least 1, because raw[0] and later dates[n - 1] are read. Each NaN takes the
        // previous filled value, so a run of gaps stays flat; a NaN at index 0 is copied as is.
        int n = seasonalAdjusted.length;
        double[] raw = new double[n];
        raw[0] = seasonalAdjusted[0];
        for (int i = 1; i < n; i++) {
            if (Double.isNaN(seasonalAdjusted[i])) {
                raw[i] = raw[i - 1];
            } else {
                raw[i] = seasonalAdjusted[i];
            }
        }

        HoltModel model = new HoltModel();
        double[] fitted = model.fit(raw);
        // h is the horizon in steps, equal to one seasonal cycle times the number of cycles; for
        // example, frequency 12 and fcycles 2 give 24.
        int frequency = Utils.getFrequency(intervalType, n);
        int h = frequency * fcycles;
        double[] fc = model.forecast(h);
        // pis[0] holds the lower bounds and pis[1] the upper bounds, each indexed first by level
        // (0 for 80%, 1 for 95%) and then by step.
        double[][][] pis = model.getPIs(LEVEL1, LEVEL2, fc, n);

        double[][] lower = pis[0];
        double[][] upper = pis[1];

        double[] lastseas = new double[h];
        // The seasonal pattern for the horizon is the last frequency values of allSeasonal,
        // repeated fcycles times: with n = 30, frequency 12 and fcycles 2, allSeasonal[18..29]
        // fill lastseas[0..11] and again lastseas[12..23]. If n is below frequency, only the first
        // n slots of each cycle are filled and the rest stay 0.
        int ist = n > frequency ? n - frequency : 0;
        for (int i = ist, j = 0; i < n; i++, j++) {
            for (int c = 0; c < fcycles; c++) {
                lastseas[j + c * frequency] = allSeasonal[i];
            }
        }

        // dates holds the n input timestamps followed by the h forecast timestamps; each new step
        // reads the timestamp written just before it.
        long[] dates = new long[h + n];
        System.arraycopy(rawTs, 0, dates, 0, n);

        for (int step = 0; step < h; step++) {
            for (int k = 0; k < 2; k++) {
                // The same seasonal offset shifts the mean and all four bounds, so interval widths
                // are unchanged.
                lower[k][step] += lastseas[step];
                upper[k][step] += lastseas[step];
            }
            fc[step] += lastseas[step];
            dates[n + step] = TimeseriesUtil.getNextTimestamp(dates[n + step - 1], intervalType);
        }

        // The argument order maps level index 0 to the 80% fields and index 1 to the 95% fields.
        return new ForecastResult(raw, fitted, fc, lower[0], lower[1], upper[0], upper[1], dates);
    }

    /**
     * A class with convenience methods for accessing forecast results.
     */
    public static class ForecastResult {

        private final double[] raw;
        private final double[] fitted;
        private final double[] mean;
        private final double[] lower80;
        private final double[] lower95;
        private final double[] upper80;
        private final double[] upper95;
        private final long[] ts;

        public ForecastResult(double[] raw,
                              double[] fitted,
                              double[] mean,
                              double[] lower80,
                              double[] lower95,
                              double[] upper80,
                              double[] upper95,
                              long[] ts) {
            // Copies are taken here and each getter returns a further copy, so no caller can
            // change the stored results.
            this.raw = raw.clone();
            this.fitted = fitted.clone();
            this.mean = mean.clone();
            this.lower80 = lower80.clone();
            this.lower95 = lower95.clone();
            this.upper80 = upper80.clone();
            this.upper95 = upper95.clone();
            this.ts = ts.clone();
        }

        public double[] getRaw() {
            return raw.clone();
        }

        public double[] getFitted() {
            return fitted.clone();
        }

        public double[] getMean() {
            return mean.clone();
        }

        public double[] getLower80() {
            return lower80.clone();
        }

        public double[] getLower95() {
            return lower95.clone();
        }

        public double[] getUpper80() {
            return upper80.clone();
        }

        public double[] getUpper95() {
            return upper95.clone();
        }

        public long[] getTs() {
            return ts.clone();
        }
    }
}
