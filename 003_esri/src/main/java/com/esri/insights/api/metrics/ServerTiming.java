/*
 * Times work under labels, with the last overload naming each measurement from the result.
 */
package com.esri.insights.api.metrics;

import java.util.function.Function;
import java.util.function.Supplier;

public interface ServerTiming {

    void time(String label, Runnable timeable);

    <T> T time(String label, Supplier<T> timeable);

    <T> T time(Function<T, String> label, Supplier<T> timeable);
}
