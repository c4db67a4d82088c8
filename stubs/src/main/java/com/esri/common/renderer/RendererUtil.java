// Stand-in for RendererUtil of the maker's com.esri.common.renderer library (not served by any
// registry): turns a classification definition (JSON, "classBreaksDef" or "uniqueValueDef") into a
// class-breaks or unique-value renderer (JSON), classing the values a QueryResultProvider hands in.
package com.esri.common.renderer;

import com.esri.common.renderer.data.ClassFreqRecord;
import com.esri.common.renderer.data.ClassUniqueValRecord;
import com.esri.common.renderer.data.ClassificationStatistics;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RendererUtil {

    private static final int DEFAULT_BREAK_COUNT = 5;
    /** Natural breaks runs in O(n^2 k); beyond this many distinct values they are merged into runs. */
    private static final int MAX_JENKS_VALUES = 1000;

    public JSONObject generateRenderer(QueryResultProvider provider, String classificationDef) throws RendererException {
        final JSONObject def;
        try {
            def = new JSONObject(classificationDef);
        } catch (JSONException | NullPointerException e) {
            throw invalid(e.getMessage());
        }
        String type = def.optString("type");
        if ("classBreaksDef".equals(type)) {
            return classBreaks(provider, def);
        } else if ("uniqueValueDef".equals(type)) {
            return uniqueValues(provider, def);
        }
        throw invalid("unknown classification type: " + type);
    }

    private static JSONObject classBreaks(QueryResultProvider provider, JSONObject def) throws RendererException {
        String field = def.optString("classificationField", null);
        if (field == null || field.isEmpty()) {
            throw invalid("missing classificationField");
        }
        esriClassificationType method = parse(esriClassificationType.class,
                def.optString("classificationMethod", esriClassificationType.esriClassifyNaturalBreaks.name()));
        esriNormalizationType normalization = parse(esriNormalizationType.class,
                def.optString("normalizationType", esriNormalizationType.esriNormalizeByNothing.name()));
        String normalizationField = def.optString("normalizationField", null);
        int breakCount = def.optInt("breakCount", DEFAULT_BREAK_COUNT);
        if (breakCount < 1) {
            throw invalid("breakCount must be at least 1");
        }

        ClassificationStatistics stats = provider.classificationStatistics(method, normalization, normalizationField, field);
        final List<Double> breaks;
        switch (method) {
            case esriClassifyEqualInterval:
                breaks = equalInterval(stats.getMin(), stats.getMax(), breakCount);
                break;
            case esriClassifyStandardDeviation:
                breaks = standardDeviation(stats, def.optDouble("standardDeviationInterval", 1.0));
                break;
            case esriClassifyQuantile:
                breaks = quantile(frequencies(provider, normalization, normalizationField, field, stats), breakCount);
                break;
            default:
                breaks = naturalBreaks(frequencies(provider, normalization, normalizationField, field, stats), breakCount);
                break;
        }

        JSONObject renderer = new JSONObject()
                .put("type", "classBreaks")
                .put("field", field)
                .put("classificationMethod", method.name())
                .put("normalizationType", normalization.name())
                .put("minValue", stats.getMin());
        if (normalization == esriNormalizationType.esriNormalizeByField) {
            renderer.put("normalizationField", normalizationField);
        } else if (normalization == esriNormalizationType.esriNormalizeByPercentOfTotal) {
            renderer.put("normalizationTotal", stats.getSum());
        }
        JSONArray infos = new JSONArray();
        double lower = stats.getMin();
        for (int i = 0; i < breaks.size(); i++) {
            double upper = breaks.get(i);
            infos.put(new JSONObject()
                    .put("classMinValue", lower)
                    .put("classMaxValue", upper)
                    .put("label", format(lower) + " - " + format(upper))
                    .put("description", "")
                    .putOpt("symbol", symbol(def, i, breaks.size())));
            lower = upper;
        }
        return renderer.put("classBreakInfos", infos);
    }

    private static JSONObject uniqueValues(QueryResultProvider provider, JSONObject def) throws RendererException {
        JSONArray fieldArray = def.optJSONArray("uniqueValueFields");
        if (fieldArray == null || fieldArray.isEmpty() || fieldArray.length() > 3) {
            throw invalid("uniqueValueFields must name one to three fields");
        }
        String[] fields = new String[fieldArray.length()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fieldArray.getString(i);
        }
        String delimiter = def.optString("fieldDelimiter", ",");
        if (delimiter.isEmpty()) {
            delimiter = ",";
        }

        List<ClassUniqueValRecord> records = provider.classificationUniqueValues(fields);
        JSONObject renderer = new JSONObject().put("type", "uniqueValue").put("fieldDelimiter", delimiter);
        for (int i = 0; i < fields.length; i++) {
            renderer.put("field" + (i + 1), fields[i]);
        }
        JSONArray infos = new JSONArray();
        for (int i = 0; i < records.size(); i++) {
            ClassUniqueValRecord record = records.get(i);
            StringBuilder value = new StringBuilder();
            Object[] values = record.getValues();
            for (int v = 0; v < values.length; v++) {
                value.append(v > 0 ? delimiter : "").append(values[v] == null ? "<Null>" : values[v].toString());
            }
            infos.put(new JSONObject()
                    .put("value", value.toString())
                    .put("count", record.getFrequency())
                    .put("label", value.toString())
                    .put("description", "")
                    .putOpt("symbol", symbol(def, i, records.size())));
        }
        return renderer.put("uniqueValueInfos", infos);
    }

    /**
     * The frequencies inside [min, max] of the statistics, so a NULL group the provider read as 0
     * does not count as a value.
     */
    private static List<ClassFreqRecord> frequencies(QueryResultProvider provider, esriNormalizationType normalization,
                                                     String normalizationField, String field,
                                                     ClassificationStatistics stats) throws RendererException {
        List<ClassFreqRecord> in = provider.classificationFrequency(normalization, normalizationField, field);
        List<ClassFreqRecord> out = new ArrayList<>(in.size());
        for (ClassFreqRecord record : in) {
            double v = record.getValue() == null ? Double.NaN : record.getValue().doubleValue();
            if (v >= stats.getMin() && v <= stats.getMax() && record.getCount() > 0) {
                out.add(record);
            }
        }
        out.sort((a, b) -> Double.compare(a.getValue().doubleValue(), b.getValue().doubleValue()));
        return out;
    }

    static List<Double> equalInterval(double min, double max, int breakCount) {
        TreeSet<Double> breaks = new TreeSet<>();
        double width = (max - min) / breakCount;
        for (int i = 1; i < breakCount; i++) {
            breaks.add(min + width * i);
        }
        breaks.add(max);
        return new ArrayList<>(breaks);
    }

    /**
     * Classes one interval wide, the middle one centred on the mean, clipped to [min, max].
     */
    static List<Double> standardDeviation(ClassificationStatistics stats, double interval) throws RendererException {
        if (!(interval > 0)) {
            throw invalid("standardDeviationInterval must be positive");
        }
        TreeSet<Double> breaks = new TreeSet<>();
        double step = interval * stats.getStddev();
        if (step > 0) {
            for (double b = stats.getAvg() - step / 2; b > stats.getMin(); b -= step) {
                if (b < stats.getMax()) {
                    breaks.add(b);
                }
            }
            for (double b = stats.getAvg() + step / 2; b < stats.getMax(); b += step) {
                if (b > stats.getMin()) {
                    breaks.add(b);
                }
            }
        }
        breaks.add(stats.getMax());
        return new ArrayList<>(breaks);
    }

    /**
     * Each break is the value at which the running count first reaches i/k of all rows.
     */
    static List<Double> quantile(List<ClassFreqRecord> freq, int breakCount) {
        TreeSet<Double> breaks = new TreeSet<>();
        long total = 0;
        for (ClassFreqRecord record : freq) {
            total += record.getCount();
        }
        long running = 0;
        int next = 1;
        for (ClassFreqRecord record : freq) {
            running += record.getCount();
            while (next < breakCount && running * breakCount >= next * total) {
                breaks.add(record.getValue().doubleValue());
                next++;
            }
        }
        if (!freq.isEmpty()) {
            breaks.add(freq.get(freq.size() - 1).getValue().doubleValue());
        }
        return new ArrayList<>(breaks);
    }

    /**
     * Jenks natural breaks (Fisher's exact optimisation), each distinct value weighted by its count:
     * the classes minimise the sum of squared deviations from their class means.
     */
    static List<Double> naturalBreaks(List<ClassFreqRecord> freq, int breakCount) {
        // Runs of consecutive values merged so at most MAX_JENKS_VALUES remain: a run is classed at
        // its weighted mean and reports its largest value as a break.
        int runs = Math.min(freq.size(), MAX_JENKS_VALUES);
        double[] mean = new double[runs];
        double[] weight = new double[runs];
        double[] upper = new double[runs];
        for (int r = 0; r < runs; r++) {
            int from = (int) ((long) r * freq.size() / runs);
            int to = (int) ((long) (r + 1) * freq.size() / runs);
            double sum = 0;
            for (int i = from; i < to; i++) {
                double v = freq.get(i).getValue().doubleValue();
                sum += v * freq.get(i).getCount();
                weight[r] += freq.get(i).getCount();
            }
            mean[r] = sum / weight[r];
            upper[r] = freq.get(to - 1).getValue().doubleValue();
        }
        List<Double> breaks = new ArrayList<>();
        if (runs <= breakCount) {
            for (double u : upper) {
                breaks.add(u);
            }
            return breaks;
        }

        int n = runs;
        int k = breakCount;
        // lower[l][j]: first value (1-based) of the last class when values 1..l form j classes;
        // cost[l][j]: the smallest sum of squared deviations for that.
        int[][] lower = new int[n + 1][k + 1];
        double[][] cost = new double[n + 1][k + 1];
        for (int j = 1; j <= k; j++) {
            lower[1][j] = 1;
            for (int l = 2; l <= n; l++) {
                cost[l][j] = Double.POSITIVE_INFINITY;
            }
        }
        for (int l = 2; l <= n; l++) {
            double s1 = 0;
            double s2 = 0;
            double w = 0;
            double variance = 0;
            for (int m = l; m >= 1; m--) {
                double v = mean[m - 1];
                s1 += v * weight[m - 1];
                s2 += v * v * weight[m - 1];
                w += weight[m - 1];
                variance = s2 - s1 * s1 / w;
                if (m > 1) {
                    for (int j = 2; j <= k; j++) {
                        if (cost[l][j] >= variance + cost[m - 1][j - 1]) {
                            lower[l][j] = m;
                            cost[l][j] = variance + cost[m - 1][j - 1];
                        }
                    }
                }
            }
            lower[l][1] = 1;
            cost[l][1] = variance;
        }
        double[] found = new double[k];
        found[k - 1] = upper[n - 1];
        int last = n;
        for (int j = k; j >= 2; j--) {
            int first = lower[last][j];
            found[j - 2] = upper[first - 2];
            last = first - 1;
        }
        for (double b : found) {
            breaks.add(b);
        }
        return breaks;
    }

    /**
     * The base symbol coloured at position index/(count-1) of the colour ramp; null without a base
     * symbol.
     */
    private static JSONObject symbol(JSONObject def, int index, int count) {
        JSONObject base = def.optJSONObject("baseSymbol");
        if (base == null) {
            return null;
        }
        JSONObject symbol = new JSONObject(base.toString());
        JSONArray color = colorAt(def.optJSONObject("colorRamp"), count <= 1 ? 0 : (double) index / (count - 1));
        if (color != null) {
            symbol.put("color", color);
        }
        return symbol;
    }

    /**
     * An "algorithmic" ramp blends fromColor into toColor; a "multipart" ramp splits [0, 1] evenly
     * among its colorRamps.
     */
    private static JSONArray colorAt(JSONObject ramp, double t) {
        if (ramp == null) {
            return null;
        }
        JSONArray parts = ramp.optJSONArray("colorRamps");
        if ("multipart".equals(ramp.optString("type")) && parts != null && !parts.isEmpty()) {
            double scaled = t * parts.length();
            int part = Math.min((int) scaled, parts.length() - 1);
            return colorAt(parts.optJSONObject(part), Math.min(scaled - part, 1.0));
        }
        JSONArray from = ramp.optJSONArray("fromColor");
        JSONArray to = ramp.optJSONArray("toColor");
        if (from == null || to == null) {
            return null;
        }
        JSONArray color = new JSONArray();
        for (int i = 0; i < Math.min(from.length(), to.length()); i++) {
            color.put((int) Math.round(from.optDouble(i, 0) + (to.optDouble(i, 0) - from.optDouble(i, 0)) * t));
        }
        return color;
    }

    private static String format(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        return new BigDecimal(value).round(new MathContext(6)).stripTrailingZeros().toPlainString();
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String name) throws RendererException {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            throw invalid("unknown " + type.getSimpleName() + ": " + name);
        }
    }

    private static RendererException invalid(String message) {
        return new RendererException(RendererErrorCode.INVALID_CLASSIFICATION_DEFINITION,
                new IllegalArgumentException(message));
    }
}
