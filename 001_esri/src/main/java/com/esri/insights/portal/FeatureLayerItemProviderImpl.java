/*
 * Fetches an item's data document through the portal client and decodes it as
 * FeaturerLayerItemData. Request failures are rethrown unchecked through Throwables.propagate.
 */
package com.esri.insights.portal;

import com.esri.insights.api.http.RequestException;
import com.esri.insights.api.http.RequestService;
import com.esri.insights.api.json.JsonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Throwables;

public class FeatureLayerItemProviderImpl implements FeatureLayerItemProvider {

  private static final JsonUtils.JsonReader ITEM_DATA_JSON_READER =
      JsonUtils.readerFor(FeaturerLayerItemData.class);

  private final RequestService requestService;

  public FeatureLayerItemProviderImpl(RequestService requestService) {
    this.requestService = requestService;
  }

  @Override
  public FeaturerLayerItemData getFeaturerLayerItemData(String itemId) {
    // For item id abc123 the path is /content/items/abc123/data. It is sent through
    // requestService.portal(), not through service() as the feature service calls are.
    String url = String.format("/content/items/%s/data", itemId);
    try {
      JsonNode json = requestService.portal().get(url).send();
      return (FeaturerLayerItemData) JsonUtils.readValue(json, ITEM_DATA_JSON_READER);
    } catch (RequestException e) {
      throw Throwables.propagate(e);
    }
  }
}
