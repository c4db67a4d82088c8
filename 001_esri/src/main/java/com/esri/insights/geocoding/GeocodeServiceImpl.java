/*
 * Geocodes addresses in batches against a remote locator service. The constructor posts once to
 * the service URL and keeps the returned JSON description, which later supplies the batch size and
 * spatial reference; if that request fails, construction throws an InsightsException. The public
 * geocode loops: it pulls a batch from the supplier, posts the batch to geocodeAddresses, keeps
 * only results that have coordinates, passes them to the consumer and reports percent progress.
 * The loop stops when the supplier returns null or an empty list, and the method then returns a
 * summary whose warning reflects how many addresses were not located.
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
import java.util.function.Supplier;
import java.util.stream.Collectors;

public final class GeocodeServiceImpl implements GeocodeService {

    private static final double HUNDRED_PERCENT = 100D;
    private static final JsonUtils.JsonReader GEOCODE_RESULT_READER = JsonUtils.readerFor(GeocodeResult.class);

    /**
     * The locator's description JSON, fetched once at construction; getBatchSize and
     * getSpatialReference both read it.
     */
    private final JsonNode self;
    private final String sourceCountry;
    private final String geocodeServiceUrl;
    private final RequestService.HttpClient geocodeHttpClient;

    GeocodeServiceImpl(String geocodeServiceUrl, RequestService.HttpClient geocodeHttpClient, String sourceCountry) {
        this.geocodeServiceUrl = geocodeServiceUrl;
        this.geocodeHttpClient = geocodeHttpClient;
        this.sourceCountry = sourceCountry;
        try {
            this.self = geocodeHttpClient.post(geocodeServiceUrl).send();
        } catch (RequestException e) {
            throw InsightsException.unknown("failed to describe geocode server", e);
        }
    }

    @Override public int getBatchSize() {
        // Prefers SuggestedBatchSize, then MaxBatchSize, and falls back to 1 when neither is
        // present. A node that is present but not numeric gives 0 from intValue().
        JsonNode batchSize = self.at("/locatorProperties/SuggestedBatchSize");
        if (batchSize.isMissingNode()) {
            batchSize = self.at("/locatorProperties/MaxBatchSize");
        }
        if (batchSize.isMissingNode()) {
            return 1;
        }
        return batchSize.intValue();
    }

    @Override public SpatialReference getSpatialReference() {
        return JsonUtils.fromJson(self.at("/spatialReference"), SpatialReference.class);
    }

    /**
     * Sends one batch and returns only the results that have coordinates; addresses the service
     * could not place are dropped here, so the caller counts them only as total minus the number
     * located.
     */
    private List<AddressLocation> geocode(Collection<Address> addresses) {
        Map<String, Object> params = new HashMap<>();
        // sourceCountry is sent only when one was configured.
        if (sourceCountry != null) {
            params.put("sourceCountry", sourceCountry);
        }
        // Each Address serializes as {"attributes":{...,"OBJECTID":id}}, so the payload is
        // {"records":[{"attributes":{...}}, ...]}.
        params.put("addresses", ImmutableMap.of("records", addresses));
        String url = geocodeServiceUrl + "/geocodeAddresses";
        try {
            GeocodeResult result = geocodeHttpClient
                    .post(url)
                    .params(params)
                    .send(GEOCODE_RESULT_READER);
            return result.getLocations().stream().filter(AddressLocation::hasCoordinates).collect(Collectors.toList());
        } catch (RequestException e) {
            throw InsightsException.unknown("failed to post a request on geocode service", e);
        }
    }

    @Override
    public GeocodeSummary geocode(int total, Supplier<List<Address>> addressSupplier, Consumer<List<AddressLocation>> addressLocationConsumer, Consumer<Integer> progressTracker) {
        int successfullyGeocoded = 0;
        // The supplier is called before every batch, and a null or empty batch ends the run, so
        // the supplier decides how many batches there are.
        for (List<Address> addresses = addressSupplier.get(); addresses != null && !addresses.isEmpty(); addresses = addressSupplier.get()) {
            List<AddressLocation> addressLocations = geocode(addresses);
            addressLocationConsumer.accept(addressLocations);
            successfullyGeocoded += addressLocations.size();
            // Progress is the percentage of total located so far; for example, with total 200 and
            // 50 located, round(100.0 / 200 * 50) gives 25.
            progressTracker.accept((int) Math.round(HUNDRED_PERCENT / total * successfullyGeocoded));
        }
        // Warnings are built only when total is positive. If nothing was located, the result is
        // GEOCODE_ERROR with failed equal to total. If some were missing, it is GEOCODE_WARNING
        // with failed = total - located; for example, 200 and 180 gives failed 20.
        if (total > 0) {
            if (successfullyGeocoded == 0) {
                Warning warning = Errors.GEOCODE_ERROR.buildWarning(ImmutableMap.of("total", total, "failed", total));
                return new GeocodeSummary(total, successfullyGeocoded, warning);
            } else if (successfullyGeocoded != total) {
                Warning warning = Errors.GEOCODE_WARNING.buildWarning(ImmutableMap.of("total", total, "failed", (total - successfullyGeocoded)));
                return new GeocodeSummary(total, successfullyGeocoded, warning);
            }
        }
        // Reached when the located count equals total or total is not positive; the summary then
        // carries no warning.
        return new GeocodeSummary(total, successfullyGeocoded, null);
    }
}
