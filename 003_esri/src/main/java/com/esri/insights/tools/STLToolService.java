/*
 * Queries a time series ordered by its low timestamp, lays the values onto a dense array covering
 * every bucket, and runs seasonal-trend loess on it. calculateDecomposition requires at least as
 * many features as the frequency for the interval type and records the first feature's low
 * timestamp. It also rewrites a missing-subseries error so that it names the subseries.
 * getInternalName maps output display names to internal names for the dataset builder.
 */
package com.esri.insights.tools;

import com.esri.insights.analysis.stl.SeasonalTrendLoess;
import com.esri.insights.analysis.stl.Utils;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.QueryService;
import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.TimeIntervalType;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.api.analysis.STLParameters;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.featurelayer.FeatureSet;
import com.esri.insights.api.featurelayer.OrderBy;
import com.esri.insights.api.utils.StreamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class STLToolService {

  /**
   * Attributes the queried dataset must expose: a numeric low timestamp and an integer bucket
   * index.
   */
  public static final String TS_LOW = "low";
  public static final String TS_BUCKET = "bucket";

  /**
   * Display names of the output columns, resolved to internal names through getInternalName.
   */
  public static final String OUT_KEY = "id";
  public static final String OUT_TS = "ts";
  public static final String OUT_RAW = "raw";
  public static final String OUT_SEASONAL = "seasonal";
  public static final String OUT_TREND = "trend";
  public static final String OUT_REMAINDER = "remainder";
  public static final String OUT_SEASONALADJ = "seasonalAdj";

  private STLToolService() {
    // Throwing here stops instantiation even through reflection.
    throw new IllegalAccessError("unable to initialize service class");
  }

  public static <F extends Field, D extends Dataset<F>> STLResult calculateDecomposition(
      D dataset,
      QueryServiceProvider queryServiceProvider,
      STLParameters.Params params,
      CancellationService cancellationService) {

    List<Feature> features =
        queryTimeseries(
            dataset,
            queryServiceProvider.create(dataset.getConnectorId()),
            params,
            cancellationService);
    int n = features.size();
    TimeIntervalType intervalType = params.getTimeIntervalType();
    // The frequency depends on both the interval type and the number of features.
    int frequency = Utils.getFrequency(intervalType, n);
    if (n < frequency) {
      throw Errors.NOT_ENOUGH_DATA.exception(
          "min", String.valueOf(frequency), "size", String.valueOf(n));
    }
    // Because features are ordered by low timestamp, this is the earliest one, read as any Number
    // and narrowed to long.
    long firstTimestamp = ((Number) features.get(0).getAttributes().get(TS_LOW)).longValue();
    try {
      SeasonalTrendLoess.Decomposition decomposition = runSTL(params, features, frequency);
      return new STLResult(decomposition, firstTimestamp);
    } catch (InsightsException ex) {
      // Errors are matched by code. Only a missing-subseries error is rethrown, with its numeric
      // subseries index turned into a readable name; any other error is rethrown unchanged.
      if (ex.getError().getCode() == Errors.STL_NA_SUBSERIES.getCode()) {
        int subseries = Integer.parseInt(ex.getError().getParams().get("subseries").toString());
        String msg =
            Utils.getSubseriesName(firstTimestamp, subseries, intervalType, n, frequency);
        throw Errors.STL_NA_SUBSERIES.exception(
            "subseries", msg, "type", intervalType.valueOf());
      } else {
        throw ex;
      }
    }
  }

  private static <F extends Field, D extends Dataset<F>> List<Feature> queryTimeseries(
      D dataset,
      QueryService<D> queryService,
      STLParameters.Params params,
      CancellationService cancellationService) {
    List<String> tsFields = new ArrayList<>();
    tsFields.add(TS_BUCKET);
    tsFields.add(TS_LOW);
    tsFields.add(params.getField());
    FeatureSet fs =
        queryService.query(
            dataset,
            tsFields,
            Collections.singletonList(new OrderBy(TS_LOW)),
            null,
            null,
            cancellationService);
    return fs.getFeatures();
  }

  private static SeasonalTrendLoess.Decomposition runSTL(
      final STLParameters.Params params, final List<Feature> tsFs, final int frequency) {

    int n = tsFs.size();
    if (n < frequency) {
      throw Errors.NOT_ENOUGH_DATA.exception(
          "min", String.valueOf(frequency), "size", String.valueOf(n));
    }

    Feature sf = tsFs.get(0);
    Feature ef = tsFs.get(n - 1);
    int sb = (Integer) sf.getAttributes().get(TS_BUCKET);
    int eb = (Integer) ef.getAttributes().get(TS_BUCKET);

    // The array spans every bucket from first to last, so buckets 3 and 7 give 5 slots even with
    // fewer features.
    int totalTS = eb - sb + 1;
    double[] y = new double[totalTS];

    int prevb = 0;
    int x = 0;
    // Buckets 3, 4, 7 with values a, b, c give [a, b, NaN, NaN, c]. The inner loop adds one NaN
    // per skipped bucket while b - prevb exceeds 1. The x < totalTS guards keep writes inside the
    // array, for example when a repeated bucket would add an extra value.
    for (int i = 0; i < n && x < totalTS; i++) {
      Feature f = tsFs.get(i);
      int b = (Integer) f.getAttributes().get(TS_BUCKET);
      double c = Utils.getDoubleValue(f, params.getField());
      if (i > 0) {
        // fill missing buckets between consecutive features with NaN
        for (; (b - prevb) > 1 && x < totalTS; prevb++) {
          y[x++] = Double.NaN;
        }
      }

      if (x < totalTS) {
        y[x++] = c;
      }
      prevb = b;
    }
    return SeasonalTrendLoess.decompose(y, frequency, params.getFactor());
  }

  /**
   * Throws a RuntimeException when no field has this display name.
   */
  public static String getInternalName(String name, List<? extends InternalField> fields) {
    InternalField field =
        fields.stream()
            .filter(f -> f.getName().equals(name))
            .reduce(StreamUtils.onlyOne())
            .orElseThrow(() -> new RuntimeException("not found STL field:" + name));
    return field.getInternalName();
  }

  /**
   * Carries the decomposition with the first low timestamp, which the dataset builder needs to
   * rebuild every row's time.
   */
  public static class STLResult {

    private SeasonalTrendLoess.Decomposition decomposition;
    private long firstTimestamp;

    public STLResult(SeasonalTrendLoess.Decomposition decomposition, long firstTimestamp) {
      this.decomposition = decomposition;
      this.firstTimestamp = firstTimestamp;
    }

    public SeasonalTrendLoess.Decomposition getDecomposition() {
      return decomposition;
    }

    public long getFirstTimestamp() {
      return firstTimestamp;
    }
  }
}
