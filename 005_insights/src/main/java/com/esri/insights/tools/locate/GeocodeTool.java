/*
 * Geocodes a stream of records in batches through a geocoding service and yields point locations.
 * The constructor reads the service's MaxBatchSize once. geocode(queue) collects records until
 * that size is reached, sends each full batch, and sends any remainder in its second callback.
 * Each batch is one request carrying the JSON-encoded records, plus an optional output spatial
 * reference and source country. Results with missing, null or NaN coordinates are dropped and
 * counted. The total and invalid counters add up across every batch this instance sends.
 */
package com.esri.insights.tools.locate;

import com.esri.insights.client.GeocodeService;
import com.esri.insights.utils.Request;
import com.esri.insights.utils.TransferingQueue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class GeocodeTool {
    /**
     * Shared by all instances to serialize address batches.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private final GeocodeService geocodeService;
    private final int maxBatchSize;
    /**
     * Counts results dropped for missing, null or NaN coordinates, across all batches.
     */
    private final AtomicInteger invalid = new AtomicInteger();
    /**
     * Counts every record submitted, including those whose results are later counted invalid.
     */
    private final AtomicInteger total = new AtomicInteger();


    private GeocodeParameters params;

    public GeocodeTool(GeocodeService geocodeService, GeocodeParameters parameters) {
        this.geocodeService = geocodeService;
        this.params = parameters;

        // Fetches the service's root description once to size batches, and throws if it has no
        // locatorProperties.
        Request.JsonResponse resp = geocodeService.get("");
        JsonNode locatorProperties = resp.get("locatorProperties");
        if (locatorProperties == null) throw new RuntimeException("could not get properties from geocode service");

        // Without MaxBatchSize, each record goes out in its own request.
        if (locatorProperties.has("MaxBatchSize")) maxBatchSize = locatorProperties.path("MaxBatchSize").asInt();
        else maxBatchSize = 1;
    }

    /**
     * Same as passing a null WKID, so no outSR is sent.
     */
    public TransferingQueue<List<Location>> geocode(TransferingQueue<Record> input) {
        return geocode(input, null);
    }


    public TransferingQueue<List<Location>> geocode(TransferingQueue<Record> input, Integer defaultWkid) {
        // Pending batch shared by both callbacks; each call to this method gets its own list.
        final List<Record> records = new ArrayList<>();

        return input.transform("geocode features", record -> {
            records.add(record);
            // With maxBatchSize 3 and seven records, requests go out at the 3rd and 6th record and
            // null is returned in between; the 7th record is sent by the second callback.
            if (records.size() >= maxBatchSize) {
                final List<Location> geocoded = geocode(records, defaultWkid);
                // Clearing only after the call is needed because the batch request serializes this
                // same list, which is then reused for the next batch.
                records.clear();
                return geocoded;
            }
            return null;
        }, () -> {
            if (!records.isEmpty()) {
                return geocode(records, defaultWkid);
            }
            return null;
        });
    }

    private List<Location> geocode(List<Record> records, Integer defaultWkid) {
        // Counted before the request is made, so a request that throws still adds to total.
        total.addAndGet(records.size());

        Map<String, String> map = new HashMap<>();
        // outSR is sent only when a WKID was given.
        if (defaultWkid != null) {
            map.put("outSR", String.valueOf(defaultWkid));
        }
        Addresses addresses = new Addresses();
        addresses.records = records;
        try {
            // Serializes as {"records":[{"attributes":{...}}, ...]}, following the public fields
            // of Addresses and Record.
            map.put("addresses", mapper.writeValueAsString(addresses));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
        if (params.sourceCountry != null) {
            map.put("sourceCountry", params.sourceCountry);
        }
        Request.JsonResponse response = geocodeService.geocode(map);
        JsonNode jsonLocations = response.path("locations");

        List<Location> locations = new ArrayList<>();

        for (int i = 0; i < jsonLocations.size(); i++) {
            final JsonNode attributes = jsonLocations.get(i).path("attributes");
            JsonNode location = jsonLocations.get(i).path("location");
            // A result is dropped in three cases: its location has no x or y key, either value is
            // JSON null, or either reads as NaN.
            if (!location.has("x") || !location.has("y")) {
                invalid.getAndIncrement();
                continue;
            }
            final JsonNode xNode = location.path("x");
            final JsonNode yNode = location.path("y");

            if (xNode.isNull() || yNode.isNull()) {
                invalid.getAndIncrement();
                continue;
            }

            double x = xNode.asDouble();
            double y = yNode.asDouble();

            if (Double.isNaN(x) || Double.isNaN(y)) {
                invalid.getAndIncrement();
                continue;
            }

            // The oid comes from the result's ResultID attribute, and is read as 0 if that
            // attribute is absent.
            locations.add(new Location(attributes.path("ResultID").asInt(), x, y));
        }

        return locations;
    }

    /**
     * Running total across all batches this instance has sent so far.
     */
    public int getInvalid() {
        return invalid.get();
    }

    public int getTotal() {
        return total.get();
    }
}
