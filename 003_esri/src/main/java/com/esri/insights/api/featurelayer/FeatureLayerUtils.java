package com.esri.insights.api.featurelayer;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.Logger;
import com.esri.insights.api.LoggerFactory;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.List;

/**
 * Static helpers for calling the feature layer REST and admin endpoints.
 */
public final class FeatureLayerUtils {

    private static final Logger LOG = LoggerFactory.getLogger(FeatureLayerUtils.class);

    private FeatureLayerUtils() {
    }

    /**
     * Given URL to the feature layer, returns URL to the admin interface of that feature layer.
     *
     * @param featureLayerUrl URL to the feature layer
     * @return URL to the admin interface
     */
    public static String getAdminFeatureLayerUrl(final String featureLayerUrl) {
        // Case-insensitive regex replacement of every occurrence, for example
        // ".../rest/services/X/FeatureServer/0" becomes
        // ".../rest/admin/services/X/FeatureServer/0". A URL without that segment is returned
        // unchanged.
        return featureLayerUrl.replaceAll("(?i)/rest/services/", "/rest/admin/services/");
    }

    /**
     * Given Esri feature layer URL and JSON representing new field definition, adds new field to the feature layer.
     *
     * @param requestService requestService to use
     * @param adminFeatureLayerUrl the URL of the feature layer to edit
     * @param def JSON representing new field definition
     * @return true if the field definition was added
     */
    public static boolean addToDefinition(final RequestService requestService, final String adminFeatureLayerUrl,
                                          final JsonNode def) {
        // A failed request is reported as false rather than thrown, and is logged only at trace
        // level. The log line reads the first detail entry, so it expects the exception to carry
        // at least one.
        try {
            requestService.service()
                    .post(String.format("%s/addToDefinition", adminFeatureLayerUrl))
                    .param("addToDefinition", def)
                    .param("f", "json")
                    .signed().send();
            return true;
        } catch (final RequestException e) {
            LOG.trace("can not addToDefinition: {}, {}", adminFeatureLayerUrl + def.toString(),
                      e.getMessage() + "\n" + e.getDetails().get(0));
            return false;
        }
    }

    /**
     * Given Esri admin feature layer URL, returns the indexes of that feature layer.
     *
     * @param requestService requestService to use
     * @param adminFeatureLayerUrl admin URL of the feature layer
     * @return the indexes, or an empty list if there are none
     */
    public static List<FeatureLayerIndex> getIndexes(final RequestService requestService, final String adminFeatureLayerUrl) {
        try {
            final JsonNode response = requestService.service()
                    .post(adminFeatureLayerUrl)
                    .param("f", "json")
                    .signed().send();
            // A missing or empty "indexes" node gives an empty list, never null.
            if (response.has("indexes") && response.path("indexes").size() > 0) {
                return JsonUtils.listFromJson(response.path("indexes").toString(), FeatureLayerIndex.class);
            } else {
                return Collections.emptyList();
            }
        } catch (final Exception e) {
            // Any failure, including a response that cannot be mapped to FeatureLayerIndex, is
            // wrapped as an unknown InsightsException.
            throw InsightsException.unknown("failed to obtain indexes for: " + adminFeatureLayerUrl, e);
        }
    }

}
