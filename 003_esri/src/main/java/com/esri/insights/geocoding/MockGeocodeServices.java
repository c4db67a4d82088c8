/*
 * Provides a GeocodeService that contacts no server and resolves addresses from a fixed table of
 * three entries. The mock reads a single batch from the supplier, looks up each address map and
 * hands the located ones to the consumer in one call. It never reports progress, and it always
 * returns a summary that counts every address as geocoded, with no warning.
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
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public final class MockGeocodeServices {

  private MockGeocodeServices() {
  }

  public static GeocodeService locateAddresses() {
    return new MockAddressGeocodeService();
  }

  static class MockAddressGeocodeService implements GeocodeService {

    /**
     * Keys are compared as whole maps, so an address must have exactly these three fields and
     * values. The Unknown entry maps to NaN coordinates.
     */
    static Map<Map<String, String>, Point> addressMap =
      ImmutableMap.of(ImmutableMap.of("Address", "380 New York St.", "City", "Redlands", "Region", "CA"), new Point(-117.1978743, 34.0560768),
        ImmutableMap.of("Address", "404 New York St.", "City", "Redlands", "Region", "CA"), new Point(-117.1967635, 34.057875),
        ImmutableMap.of("Address", "Unknown", "City", "Redlands", "Region", "CA"), new Point(Double.NaN, Double.NaN));

    static Point getAddress(Map<String, String> address) {
      // Matches by map equality through Maps.difference and expects exactly one table entry for
      // the given address.
      return addressMap.entrySet().stream().filter(e -> Maps.difference(e.getKey(), address).areEqual()).collect(StreamUtils.exactlyOne()).getValue();
    }

    @Override
    public int getBatchSize() {
      return 100;
    }

    @Override
    public SpatialReference getSpatialReference() {
      return new SpatialReference(4326, 4326, null);
    }

    @Override
    public GeocodeSummary geocode(int total, Supplier<List<Address>> sourceSupplier, Consumer<List<AddressLocation>> locationConsumer, IntConsumer progressTracker) {
      Collection<Address> addresses = sourceSupplier.get();
      List<AddressLocation> addressLocations =
        addresses.stream()
          .map(a -> {
            Point p = getAddress(a.getAddress());
            // Copies the address id into the ResultID attribute before the results are filtered by
            // hasCoordinates.
            return new AddressLocation("full address", new Coordinates(p.getX(), p.getY()), ImmutableMap.of("ResultID", a.getId()));
          }).filter(AddressLocation::hasCoordinates)
          .collect(Collectors.toList());
      locationConsumer.accept(addressLocations);
      return new GeocodeSummary(total, total, null);
    }
  }
}
