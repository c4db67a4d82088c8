/*
 * Fetches a portal item's data JSON by item id and binds it to FeaturerLayerItemData.
 */
package com.esri.insights.portal;

import com.esri.insights.api.InsightsException;
import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.fasterxml.jackson.databind.JsonNode;

public class FeatureLayerItemProviderImpl implements FeatureLayerItemProvider {

    private static final JsonUtils.JsonReader ITEM_DATA_JSON_READER = JsonUtils.readerFor(FeaturerLayerItemData.class);

    private final RequestService requestService;

    public FeatureLayerItemProviderImpl(RequestService requestService) {
        this.requestService = requestService;
    }

    @Override
    public FeaturerLayerItemData getFeaturerLayerItemData(String itemId) {
        // The relative path is sent through the portal client, not the service client used for
        // feature service URLs.
        String url = String.format("/content/items/%s/data", itemId);
        try {
            JsonNode json = requestService.portal().get(url).send();
            // The reply is read as a JSON tree first and then bound; a RequestException is
            // rethrown via InsightsException.propagate.
            return (FeaturerLayerItemData) JsonUtils.readValue(json, ITEM_DATA_JSON_READER);
        } catch (RequestException e) {
            throw InsightsException.propagate(e);
        }
    }
}
