/*
 * Top-level JSON result of a batch geocode request; GeocodeServiceImpl reads its locations list
 * and filters it.
 */
package com.esri.insights.geocoding;

import com.esri.insights.api.utils.ListUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public final class GeocodeResult {
    private final List<AddressLocation> locations;

    public GeocodeResult(@JsonProperty("locations") List<AddressLocation> locations) {
        this.locations = ListUtils.newList(locations);
    }

    List<AddressLocation> getLocations() {
        return ListUtils.newList(locations);
    }
}
