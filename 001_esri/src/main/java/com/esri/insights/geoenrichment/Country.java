package com.esri.insights.geoenrichment;

/**
 * Wraps the country string that is sent as the request's "useData" parameter.
 */
public class Country {
    private String sourceCountry;

    Country(String country) {
        sourceCountry = country;
    }

    public String getSourceCountry() {
        return sourceCountry;
    }
}
