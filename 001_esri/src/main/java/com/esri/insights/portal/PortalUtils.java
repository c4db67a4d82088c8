package com.esri.insights.portal;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Portal utilities
 */
public final class PortalUtils {
    private static final String HELPER_SERVICES = "helperServices";

    /**
     * Hide constructor
     */
    private PortalUtils() {
        // Throws so that even reflective instantiation fails.
        throw new IllegalAccessError("utility");
    }


    /**
     * Reads the geoenrichment URL from the portal's helper services
     *
     * @param requestService - the request service
     * @return the URL for the geoenrichment REST infrastructure
     */
    public static String getGeoEnrichmentUrl(RequestService requestService) {
        try {
            JsonNode response = requestService.portal().post("/portals/self").cache().send();
            // Only a missing geoenrichment entry fails. An entry without a url returns an empty
            // string.
            if (response.path(HELPER_SERVICES).path("geoenrichment").isMissingNode())
                throw InsightsException.unknown("failed to find geoenrichment service in self");
            return response.path(HELPER_SERVICES).path("geoenrichment").path("url").asText();
        } catch (RequestException e) {
            throw InsightsException.unknown("failed to read from portal self", e);
        }
    }
}
