/*
 * Geocodes addresses in batches through a remote HTTP geocode service. The constructor posts once
 * to the service URL and keeps the reply, which later supplies the batch size and spatial
 * reference. geocode pulls batches from the supplier and posts each one to geocodeAddresses. It
 * passes the located results to the consumer, updates progress, and finally returns a summary with
 * a warning if some or all addresses failed. Request failures are rethrown as InsightsException.
 */
package com.esri.insights.geocoding;

import com.esri.insights.api.Errors;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.analysis.Warning;
import com.esri.insights.api.featurelayer.SpatialReference;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public final class GeocodeServiceImpl implements GeocodeService {

  private static final double HUNDRED_PERCENT = 100.0;

  private static final JsonUtils.JsonReader GEOCODE_RESULT_READER = JsonUtils.readerFor(GeocodeResult.class);

  private final JsonNode self;
  private final String sourceCountry;

  private final String geocodeServiceUrl;
  private final RequestService.ServiceClient geocodeHttpClient;

  GeocodeServiceImpl(String geocodeServiceUrl, RequestService.ServiceClient geocodeHttpClient, String sourceCountry) {
    this.geocodeServiceUrl = geocodeServiceUrl;
    this.geocodeHttpClient = geocodeHttpClient;
    this.sourceCountry = sourceCountry;

    // The describe request happens only here, so the getters read the stored reply and send no
    // further requests.
    try {
      this.self = geocodeHttpClient.post(geocodeServiceUrl).send();
    } catch (RequestException e) {
      throw InsightsException.unknown("failed to describe geocode server", e);
    }
  }

  @Override
  public int getBatchSize() {
    // Uses SuggestedBatchSize first, then MaxBatchSize, and 1 if the reply has neither.
    JsonNode batchSize = self.at("/locatorProperties/SuggestedBatchSize");
    if (batchSize.isMissingNode()) {
      batchSize = self.at("/locatorProperties/MaxBatchSize");
    }
    if (batchSize.isMissingNode()) {
      return 1;
    }
    return batchSize.intValue();
  }

  @Override
  public SpatialReference getSpatialReference() {
    return JsonUtils.fromJson(self.at("/spatialReference"), SpatialReference.class);
  }

  /**
   * Sends one batch, adding sourceCountry only when it is set and wrapping the addresses under a
   * records key. Locations without coordinates are dropped, so the returned size counts only
   * matched addresses.
   */
  private List<AddressLocation> geocode(Collection<Address> addresses) {
    Map<String, Object> params = new HashMap<>();
    if (sourceCountry != null) {
      params.put("sourceCountry", sourceCountry);
    }
    params.put("addresses", ImmutableMap.of("records", addresses));
    String url = geocodeServiceUrl + "/geocodeAddresses";
    try {
      GeocodeResult result = geocodeHttpClient.post(url).params(params).send(GEOCODE_RESULT_READER);
      return result.getLocations().stream().filter(AddressLocation::hasCoordinates).collect(Collectors.toList());
    } catch (RequestException e) {
      throw InsightsException.unknown("failed to post a request on geocode service", e);
    }
  }

  @Override
  public GeocodeSummary geocode(int total, Supplier<List<Address>> sourceSupplier, Consumer<List<AddressLocation>> locationConsumer, IntConsumer progressTracker) {
    int successfullyGeocoded = 0;

    List<Address> addresses = sourceSupplier.get();
    // A null or empty batch ends the loop, and if the first batch is already empty,
    // successfullyGeocoded stays 0.
    while (addresses != null && !addresses.isEmpty()) {
      List<AddressLocation> addressLocations = geocode(addresses);
      locationConsumer.accept(addressLocations);
      successfullyGeocoded += addressLocations.size();
      // Progress is the share of total matched so far, e.g. total 200 with 50 matched gives 100.0
      // / 200 * 50 = 25.
      progressTracker.accept((int) Math.round(HUNDRED_PERCENT / total * successfullyGeocoded));
      addresses = sourceSupplier.get();
    }

    // There is no warning when total is 0 or every address matched. Total 10 with 7 matched
    // reports 3 failed, and 0 matched reports all 10 as an error.
    if (total > 0) {
      if (successfullyGeocoded == 0) {
        Warning warning = Errors.GEOCODE_ERROR.buildWarning(ImmutableMap.of("total", total, "failed", total));
        return new GeocodeSummary(total, successfullyGeocoded, warning);
      } else if (successfullyGeocoded != total) {
        Warning warning = Errors.GEOCODE_WARNING.buildWarning(ImmutableMap.of("total", total, "failed", total - successfullyGeocoded));
        return new GeocodeSummary(total, successfullyGeocoded, warning);
      }
    }

    return new GeocodeSummary(total, successfullyGeocoded, null);
  }
}
