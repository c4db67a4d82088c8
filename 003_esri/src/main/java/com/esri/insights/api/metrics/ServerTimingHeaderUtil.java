/*
 * Builds the HTTP Server-Timing header from a ServerTimingImpl's recorded metrics. A global
 * switch, off by default until setEnabled(true), decides whether writeHeader sets the header at
 * all.
 */
package com.esri.insights.api.metrics;

import java.util.Locale;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

public final class ServerTimingHeaderUtil {

    private static boolean enabled;

    private ServerTimingHeaderUtil() {
    }

    public static void writeHeader(ServerTiming serverTiming, HttpServletResponse response, String rootLabel) {
        if (enabled) {
            // The cast means any ServerTiming other than ServerTimingImpl throws
            // ClassCastException, but only while enabled.
            response.setHeader("Server-Timing", toString((ServerTimingImpl) serverTiming, rootLabel));
        }
    }

    private static String toString(ServerTimingImpl serverTiming, String rootLabel) {
        // The root entry spans from the ServerTimingImpl's creation until now, so it covers every
        // child metric. For example, the output might read "req;dur=12.3, 0#db;dur=4.0".
        var s = formatMetric(rootLabel, System.nanoTime() - serverTiming.start);
        if (!serverTiming.metrics.isEmpty()) {
            s += ", " + serverTiming.metrics.stream()
                    .map(m -> formatMetric(m.label, m.duration))
                    .collect(Collectors.joining(", "));
        }
        return s;
    }

    private static String formatMetric(String label, long durationNs) {
        // Converts nanoseconds to milliseconds with one decimal, so 1234567 ns gives "dur=1.2".
        // Locale.ROOT keeps the decimal point a dot whatever the default locale is.
        return String.format(Locale.ROOT, "%s;dur=%.1f", label, (double) durationNs / 1000000.0D);
    }

    public static void setEnabled(boolean enabled) {
        ServerTimingHeaderUtil.enabled = enabled;
    }
}
