/*
 * Provides a GeocodeService that resolves addresses from a fixed in-memory table instead of
 * calling a remote locator. The table holds three address maps, and the one whose Address is
 * "Unknown" has NaN coordinates. geocode reads a single batch, maps each address through the
 * table, keeps only results with coordinates and reports every address as succeeded. The batch
 * size is fixed at 100.
 */
package com.esri.insights.geocoding;

import com.esri.core.geometry.Point;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.utils.StreamUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public final class MockGeocodeServices {

    private MockGeocodeServices() { }

    public static GeocodeService locateAddresses() {
        return new MockAddressGeocodeService();
    }

    static class MockAddressGeocodeService implements GeocodeService {

        /**
         * Keys are whole address maps: an input with extra or missing fields, or different values,
         * matches none of them.
         */
        static Map<Map<String, String>, Point> addressMap = ImmutableMap.of(
                ImmutableMap.of("Address", "100 Sample St.", "City", "Sampletown", "Region", "CA"), new Point(-117.1978743,34.0560768),
                ImmutableMap.of("Address", "200 Sample St.", "City", "Sampletown", "Region", "CA"), new Point(-117.1967635,34.057875),
                ImmutableMap.of("Address", "Unknown", "City", "Sampletown", "Region", "CA"), new Point(Double.NaN, Double.NaN)
        );

        /**
         * Keeps the entries whose key map equals the given address field for field, then takes the
         * single match through StreamUtils.exactlyOne.
         */
        static Point getAddress(Map<String, String> address) {
            return addressMap.entrySet().stream()
                    .filter(e -> Maps.difference(e.getKey(), address).areEqual())
                    .collect(StreamUtils.exactlyOne())
                    .getValue();
        }

        @Override
        public int getBatchSize() {
            return 100;
        }

        @Override
        public SpatialReference getSpatialReference() {
            return new SpatialReference(4326, 4326, null);
        }

        @SuppressWarnings("unchecked")
        @Override
        public GeocodeSummary geocode(int total, Supplier<List<Address>> addressSupplier, Consumer<List<AddressLocation>> addressLocationConsumer, Consumer<Integer> progressTracker) {
            // Only the first batch is read; the supplier is never called again, so any later
            // batches go unprocessed.
            Collection<Address> addresses = addressSupplier.get();
            List<AddressLocation> addressLocations = addresses.stream()
                    .map(a -> {
                        Point p = getAddress(a.getAddress());
                        // ResultID carries the input's id so that AddressLocation.getId can tie
                        // the result back to its address; the address text is always the same
                        // fixed string.
                        return new AddressLocation("full address", new Coordinates(p.getX(), p.getY()), ImmutableMap.of("ResultID", a.getId()));
                    })
                    .filter(AddressLocation::hasCoordinates)
                    .collect(Collectors.toList());
            addressLocationConsumer.accept(addressLocations);
            // Reports total as succeeded with no warning, even when the "Unknown" entry was
            // dropped; progressTracker is never called.
            return new GeocodeSummary(total, total, null);
        }
    }
}
