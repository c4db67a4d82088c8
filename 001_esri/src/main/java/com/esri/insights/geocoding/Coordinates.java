/*
 * Immutable x and y pair that Jackson builds through the @JsonCreator constructor and writes back
 * under the same x and y keys.
 */
package com.esri.insights.geocoding;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The x and y of a geocoder match.
 */
public final class Coordinates {

    private final double x;
    private final double y;

    @JsonCreator
    public Coordinates(@JsonProperty("x") double x, @JsonProperty("y") double y) {
        this.x = x;
        this.y = y;
    }

    @JsonProperty("x")
    public double getX() {
        return x;
    }

    @JsonProperty("y")
    public double getY() {
        return y;
    }
}
