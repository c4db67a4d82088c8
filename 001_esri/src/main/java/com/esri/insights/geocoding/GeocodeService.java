/*
 * Contract for batch geocoding: callers read the batch size and spatial reference, then call
 * geocode, which pulls address batches, pushes located results and reports progress.
 */
package com.esri.insights.geocoding;

import com.esri.insights.api.featurelayer.SpatialReference;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

public interface GeocodeService {
    int getBatchSize();

    SpatialReference getSpatialReference();

    GeocodeSummary geocode(int total, Supplier<List<Address>> addressSupplier, Consumer<List<AddressLocation>> addressLocationConsumer, Consumer<Integer> progressTracker);
}
