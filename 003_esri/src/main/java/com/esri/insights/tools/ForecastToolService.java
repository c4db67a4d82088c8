/*
 * Holds the static steps shared by forecast tools. querySTL fetches the seasonal, seasonally
 * adjusted and timestamp columns of an STL dataset, ordered by timestamp. runForecast unpacks
 * those features into parallel arrays and passes them to the forecast routine. getInternalName
 * maps an output column name to a field's internal name. The ordering matters because runForecast
 * infers the time interval from the first two timestamps, which must be the earliest pair. The
 * class has no usable instances.
 */
package com.esri.insights.tools;

import com.esri.insights.analysis.TimeseriesUtil;
import com.esri.insights.analysis.stl.Forecast;
import com.esri.insights.analysis.stl.Utils;
import com.esri.insights.api.CancellationService;
import com.esri.insights.api.QueryServiceProvider;
import com.esri.insights.api.TimeIntervalType;
import com.esri.insights.api.analysis.Dataset;
import com.esri.insights.api.analysis.Field;
import com.esri.insights.api.analysis.ForecastParameters;
import com.esri.insights.api.analysis.InternalField;
import com.esri.insights.api.featurelayer.Feature;
import com.esri.insights.api.featurelayer.FeatureSet;
import com.esri.insights.api.featurelayer.OrderBy;
import com.esri.insights.api.utils.StreamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A utility class that contains implementation details for the Forecasting service
 */
@SuppressWarnings("HideUtilityClassConstructor")
public final class ForecastToolService {

    /**
     * Column names read from the STL dataset.
     */
    private static final String STL_TS = "ts";
    private static final String STL_SEASONAL = "seasonal";
    private static final String STL_SEASONALADJ = "seasonalAdj";
    /**
     * Output column names of the forecast dataset; OUT_TS shares its value with STL_TS.
     */
    public static final String OUT_KEY = "id";
    public static final String OUT_RAW = "raw";
    public static final String OUT_ESTIMATE = "estimate";
    public static final String OUT_LOWER80 = "lower80";
    public static final String OUT_LOWER95 = "lower95";
    public static final String OUT_UPPER80 = "upper80";
    public static final String OUT_UPPER95 = "upper95";
    public static final String OUT_TS = "ts";

    private ForecastToolService() {
        // Also fails when reached through reflection, so only the static members are usable.
        throw new IllegalAccessError("unable to initialize service class");
    }

    public static <F extends Field, D extends Dataset<F>> List<Feature> querySTL(D dataset, QueryServiceProvider queryServiceProvider, CancellationService cancellationService) {
        List<String> outFields = new ArrayList<>();
        outFields.add(STL_SEASONAL);
        outFields.add(STL_SEASONALADJ);
        outFields.add(STL_TS);
        FeatureSet fs = queryServiceProvider.create(dataset.getConnectorId())
                .query(dataset, outFields, Collections.singletonList(new OrderBy(STL_TS)), null, null, cancellationService);

        return fs.getFeatures();
    }

    public static Forecast.ForecastResult runForecast(ForecastParameters.Params params, List<Feature> stlFs) {
        // The arrays are index-aligned with the features, which querySTL returns sorted by
        // timestamp.
        int n = stlFs.size();
        double[] allseason = new double[n];
        double[] seasonadj = new double[n];
        long[] stldates = new long[n];
        for (int i = 0; i < n; i++) {
            Feature f = stlFs.get(i);
            allseason[i] = Utils.getDoubleValue(f, STL_SEASONAL);
            seasonadj[i] = Utils.getDoubleValue(f, STL_SEASONALADJ);
            stldates[i] = ((Number) f.getAttributes().get(STL_TS)).longValue();
        }
        TimeIntervalType intervalType;
        // A single point gives no gap to measure, so QUARTER is assumed; otherwise the gap between
        // the first two timestamps decides the interval.
        if (stldates.length < 2) {
            intervalType = TimeIntervalType.QUARTER;
        } else {
            intervalType = TimeseriesUtil.getTimeIntervalType(stldates[0], stldates[1]);
        }

        return Forecast.fcast(intervalType, allseason, seasonadj, stldates, params.getCycles());
    }

    public static String getInternalName(String name, List<? extends InternalField> fields) {
        // Matches by display name; a name with no match throws a RuntimeException that includes
        // the name.
        InternalField field = fields.stream().filter(f -> f.getName().equals(name))
                .reduce(StreamUtils.onlyOne()).orElseThrow(() -> new RuntimeException("not found Forecast field:" + name));
        return field.getInternalName();
    }
}
