/*
 * One geocoded result bound from JSON: the matched address text, its coordinates and an attribute
 * map. hasCoordinates is the filter that decides whether a result counts as located.
 */
package com.esri.insights.geocoding;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public final class AddressLocation {

    private String address;
    private Coordinates location;
    private Map<String, Object> attributes;

    public AddressLocation(@JsonProperty("address") String address,
            @JsonProperty("location") Coordinates location,
            @JsonProperty("attributes") Map<String, Object> attributes) {
        this.address = address;
        this.location = location;
        this.attributes = attributes;
    }

    public int getId() {
        // Unboxing cast: a missing ResultID throws NullPointerException, and a value that is not
        // an Integer throws ClassCastException.
        return (int) attributes.get("ResultID");
    }

    public double getX() {
        return location.getX();
    }

    public double getY() {
        return location.getY();
    }

    public String getAddress() {
        return address;
    }

    boolean hasCoordinates() {
        // Rejects a missing location or a NaN coordinate on either axis, which is how unmatched
        // addresses are dropped.
        return location != null && !Double.isNaN(location.getX()) && !Double.isNaN(location.getY());
    }

}
