package com.esri.insights.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/** The type of locate to perform. Either through a geocoding service or by resolving supplied coordinates */
public enum LocateType {
    GEOCODE("geocode"),
    COORDINATES("coordinates");

    private final String name;

    LocateType(String name) {
        this.name = name;
    }

    /**
     * Matching is exact and case-sensitive, and unknown text yields null rather than an exception.
     */
    @JsonCreator
    public static LocateType fromString(String text) {
        for (LocateType locateType : LocateType.values()) {
            if (locateType.name.equals(text)) {
                return locateType;
            }
        }
        return null;
    }

    /**
     * The lowercase name is what JSON serialization writes and what fromString reads back.
     */
    @JsonValue
    @Override
    public String toString() {
        return name;
    }
}
