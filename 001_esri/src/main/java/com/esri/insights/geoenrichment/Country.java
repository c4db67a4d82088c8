/*
 * Serializes as a sourceCountry property, sent as the useData request parameter to select the data
 * country.
 */
package com.esri.insights.geoenrichment;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Country {
    private String sourceCountry;

    Country(String country) {
        sourceCountry = country;
    }

    @JsonProperty("sourceCountry")
    public String getSourceCountry() {
        return sourceCountry;
    }
}
