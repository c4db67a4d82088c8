package com.esri.insights.geocoding;

import com.esri.insights.api.featurelayer.SpatialReference;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

/**
 * Batch geocoding contract. Implementations pull address batches from the supplier until it
 * returns an empty list and push located results to the consumer, batch by batch.
 */
public interface GeocodeService {

  /**
   * Number of addresses this service can handle at the same time.
   *
   * @return Max Batch Size.
   */
  int getBatchSize();

  /**
   * All locations this geocode service generates will have this spatial reference.
   *
   * @return spatial reference for locations.
   */
  SpatialReference getSpatialReference();

  /**
   * @param total                 total number of addresses to geocode. Used for warning message generation.
   * @param sourceSupplier        supplies new address batches. Returns empty list on supply-end.
   * @param locationConsumer      consumes batches of address locations.
   * @param progressTracker       to track progress on successful geocodes. Values between: 0..100
   * @return geocode summary, which may contain warning
   */
  GeocodeSummary geocode(int total, Supplier<List<Address>> sourceSupplier, Consumer<List<AddressLocation>> locationConsumer, IntConsumer progressTracker);
}
